/*
 * Converts a plain text or source file into a block of TeX. main reads the options, loads a table
 * that maps each character code 0 to 255 to TeX text, optionally loads syntax rules, and then
 * writes each input line as one row of a longtable inside \textcolor groups. In syntax mode it
 * first marks, for each line, the positions where the colour changes, from keywords, numbers and
 * delimited streams such as strings or comments; the write loop then switches colour at each mark.
 * Long lines are split into extra rows with indentation, and rows can carry zero padded line
 * numbers under a header and footer. Messages go to a blocking AWT window or to standard output,
 * chosen by the shared haveawt flag, and main must fill hexvals before getColor reads any hex
 * colour.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Ascii plain text/source code to tex converter
 */
public class Src2TeX4Lyx
{
    /**
     * Chooses where display sends messages: true opens a blocking window, false prints to standard
     * output. It is cleared by -na, and displayHelp overwrites it with its argument.
     */
    private static boolean haveawt=true;
    /**
     * The raw command line, stored by main before anything else so that help() can echo it back.
     */
    private static String[] arg;
    /**
     * Maps each lowercase hex digit to its decimal value as a string. main fills it before parsing
     * options, because getColor reads it for every hex colour.
     */
    private static Hashtable hexvals;


    /**
     * Stays empty until main copies in the input file name, so messages shown while options are
     * parsed have nothing after the bar in the window title.
     */
    private static String actualfilename= "";

    // BUILD PARAMS
    public static final int BUILD=922;

    /**
     * Shows the help text and ends the process with status 0. The flag picks the output: false
     * prints to the console (no arguments, -h), and true opens a window (a parse error in the
     * options).
     */
    private static void displayHelp(boolean in_displayerror)
    {

        haveawt=in_displayerror;
        display(help());
        System.exit(0);
    }

    /**
     * When haveawt is set, the frame stays open and the calling thread waits until one of the
     * buttons is pressed. "next" returns to the caller, and "kill" ends the whole process.
     */
    private static void display(String in_message)
    {
        if (haveawt==true)
        {
        // setState blocks until the frame is released by one of the buttons
        final Frame frame = new Frame("src2Tex4Lyx | "+actualfilename) {private int block=1;
        // The override keeps the value in block. When called with 1 it busy waits, polling every
        // 210 ms, until a button handler on the AWT event thread sets block to 0. When called with
        // 0 the loop condition fails at once and the call returns.
        public void setState(int in)
        {block=in;
            // The do/while body runs once before the check, so even setState(0) from a button
            // sleeps 210 ms before it returns.
            do {try{Thread.sleep(210);}catch(Exception e){};}
            while(block==1);
        }
        };


                BorderLayout layout = new BorderLayout();
                frame.setLayout(layout);
                TextArea messageArea= new TextArea(in_message);
                Button bN= new Button("next");
                bN.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                    // Releases the thread waiting in setState(1) inside display, so that display
                    // can hide and dispose the frame and return.
                    frame.setState(0);
                }});
                Button bK= new Button("kill");
                bK.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {

                    // The block is released first, then System.exit ends the process without
                    // returning to display.
                    frame.setState(0);
                    System.exit(0);
                }});

                frame.add(messageArea);
                Container bottom=new Panel();
                bottom.setLayout(new BorderLayout());
                bottom.add(bN, "West");
                Label lbl= new Label("<- continue execution | kill process ->");
                lbl.setAlignment(Label.CENTER);
                bottom.add(lbl, "Center");
                bottom.add(bK, "East");
                frame.add(bottom,"South");

                layout.layoutContainer(frame);
                
                frame.setBounds(1300,120,640,480);
                
                frame.show();
                // This is where display blocks. The calls to hide and dispose below run only after
                // "next" has been pressed.
                frame.setState(1);
                frame.hide();
                frame.dispose();
        }
        else {System.out.println(in_message);}
    }

    /**
     * Returns the colour name in lowercase and appends a \definecolor line only the first time a name
     * is seen (compared in lowercase); a second use of the same name adds nothing. Any parse error
     * shows a message and exits with status 0.
     */
    private static String getColor(String in_colordef, Vector out_colordefs, Vector out_knowncolors) throws Exception
    {


        // Names are used in lowercase, as TeX colour names are case sensitive.
        in_colordef=in_colordef.toLowerCase();
        if (out_knowncolors.contains(in_colordef))
        {
            //already defined
        }
        else
        {
            //undefined
            //dez rgb def
            int r=0;
            int g=0;
            int b=0;
            // A comma means the decimal form. For example "255,128,0" yields r=255, g=128, b=0. A
            // missing part or a non-number throws, and the process exits after the message.
            if (in_colordef.indexOf(",")!=-1)
            {
                try
                {
                    StringTokenizer st= new StringTokenizer(in_colordef,",");
                    r=Integer.parseInt(st.nextToken());
                    g=Integer.parseInt(st.nextToken());
                    b=Integer.parseInt(st.nextToken());
                }
                catch (Exception ex)
                {display("ERROR in your color def:"+in_colordef+"\n"+
                "use dec format rrr,ggg,bbb where r, g, b=\t[0-255]\naborting");
                System.exit(0);
                }

            }
            else
            {
                //hex rgb def
               
                try
                {
                    int val=0;
                    // Longer input only triggers a message. The loop below reads just the first
                    // six characters, so the extra ones are ignored.
                    if (in_colordef.length()>6) {
                                                    display("you have an error in your hex color def:"+in_colordef+"\n"+
                    "getting first 6 vals");
                }
                    for (int i=0; i<6;i++)
                    {
                       
                        // Each digit is added and the sum shifted left by 4, so after six digits
                        // val is the hex value times 16. For example "ff8000" gives 0xff80000. A
                        // character missing from hexvals makes parseInt fail on null, and an input
                        // shorter than 6 makes substring throw; both end in the catch below.
                        val=(val+Integer.parseInt((String)hexvals.get(in_colordef.substring(i,i+1))))<<4;
                                          }
                    // The shift back by 4 undoes the extra shift in the loop. For "ff8000":
                    // b=0x00, c=0xff80, g=0x80=128, r=0xff=255.
                    b=(val>>4)&0xFF;
                    int c=(val>>12);
                    g=c&0xFF;
                    r=(c>>8)&0xFF;
                    
                }
                catch (Exception ex)
                {display("ERROR in your color def:"+in_colordef+"\n"+
                "use hexformar rrggbb where r, g, b= [00-ff]\naborting");
                System.exit(0);
                }
            }
            // TeX rgb wants fractions from 0 to 1, e.g. 255 gives 1.0 and 128 gives about 0.502.
            out_colordefs.addElement("\\definecolor{"+in_colordef+"}{rgb}{"+(r/255f)+","+(g/255f)+","+(b/255f)+"}");
            // Recording the name here is what keeps later calls with the same name from adding a
            // second \definecolor. The caller owns both vectors, and main writes colordefs into
            // the output after all options and syntax colours have been read.
            out_knowncolors.addElement(in_colordef);
        }
        return in_colordef;
    }

 /**
  * Builds the usage text and appends every argument with its index, so a user can see how the
  * command line was split. It reads arg, so main must store the arguments before any call.
  */
 private static String help()
        {
            String paramerror="param input on commandline was:\n";
            for (int i=0; i<arg.length;i++)
            {
                paramerror=paramerror+"arg["+i+"]:"+arg[i]+"\n";
            }
        return
        "Src2TeX4Lyx BUILD:"+BUILD+" by jane roe aka jroe@mail.example\n"+
        "  converts ascii text files to tex\n\n"+
        "Syntax:\n"+
        "  java -jar Src2TeX4Lyx [options] inputfile [outputfile]\n"+
        "  if no outputfile is given and -na is set, output goes to System.out\n\n"+
        "available options are:\n"+
        "---page size related ---\n"+
        "-fs <String:fontsize>\n"+
        "  sets the fontsize.\n"+
        "  available sizes are:\n"+
        "  'tiny', 'scriptsize', 'footnotesize', 'small', \n"+
        "  'normalsize', 'large', 'Large', 'LARGE', 'huge', \n"+
        "  'huge', 'Huge'\n"+
        "  default= scriptsize\n\n"+
        "-ii <int:indentindent\n"+
        "  when doing a hard line break new line is indented \n"+
        "  relative to previous indention with this ammount of \n"+
        "  spaces\n"+
        "  default= 2\n\n"+
        "-ls <String:linespacing>\n"+
        "  sets the spaces between the lines\n"+
        "  'singlespace', 'onehalfspace', 'doublespace', \n"+
        "  'spacing}{<int value>'\n"+
        "  default= singlespace\n\n"+
        "-mc <int:maxcharsperline>\n"+
        "  defines how many chars are accepted before \n"+
        "  doing a hard line break\n"+
        "  default= 84\n\n"+
        "-tl <int:tablength>\n"+
        "  sets the ammount of spaces to use instead of tab\n"+
        "  default= 4\n\n"+
        "---character conversion---\n"+
        "-en <String:encoding>\n"+
        "  sets the input file encoding format\n"+
        "  'cp1251', 'cp866', 'is088595', 'koi8-r', \n"+
        "  'koi8-u', 'latin1', 'latin2', 'latin3', \n"+
        "  'latin4', 'latin5', 'latin9', 'pt154', 't1' \n"+
        "  default= t1\n\n"+
        "---output related---\n"+
        "-na\n"+
        "  sets output mode to System.out. use when no awt available\n"+
        "  or when wanting to insert in scripts.\n"+
        "  default: not set, only set if no param or -h used.\n\n"+
        "-ps\n"+
        "  includes a default header file and ending, output can be \n"+
        "  used to generate a tex directly from text file.\n\n"+
        "---color related---\n"+
        "-bg <String:color>\n"+
        "  sets the background color. *see possible colors\n"+
        "  default= black\n\n"+
        "-fg <String:color>\n"+
        "  sets the foreground color. *see possible colors\n"+
        "  default= green\n\n"+
        "---source code visualization related---\n"+
        "-nc <String:color>\n"+
        "  set the numbering color *see possible colors\n"+
        "  default yellow\n\n"+
        "-nu <int:length>\n"+
        "  enable line numbering with the fixed length\n"+
        "  default: disabled\n\n"+
        "-sh <Sring:language>\n"+
        "  enables syntax higlighting for the given language\n"+
        "  see documentation on syntax highlighting, to check for, \n"+
        "  modify or create own syntax color specs.\n\n"+

        "*possible colors are:\n"+
        "  'black', 'white', 'red', 'green', 'blue', \n"+
        "  'cyan', 'magenta', 'yellow' which are defaultly defined\n"+
        "  you may also define colors either in dez or hex format:\n"+
        "  hex: rrggbb where r, g, b= [00-ff]\n"+
        "  dze: rrr,ggg,bbb where r, g, b= [0-255] delimited by a ','\n"+
        "  note: do not insert blanks between r, g, b\n"+
        "---additional file information related---\n"+
        "-ff\n"+
        "  include filename in footer\n"+
        "  default= false\n\n"+
        "-fh\n"+
        "  include filename in header \n"+
        "  default= false\n\n"+
        "-hc <String:color>\n"+
        "  sets the color for the headers *see possbile colors\n"+
        "  default= aeaeae\n\n"+
        "-mf\n"+
        "  add file modification date to footer\n"+
        "  default= false\n\n"+
        "-mh\n"+
        "  add file modificatin date to header\n"+
        "  dafault= false\n\n"+
        "-tf\n"+
        "  add tex creation timestamp in footer\n"+
        "  default= false\n\n"+
        "-th\n"+
        "  add tex creation timestamp in header\n"+
        "  default= false\n\n"
        +paramerror;
    }

    /**
     * Processes the command line arguments
     * @param in_args command line arguments
     */
    public static void main(String[] in_args)
    {
        // Collects the numbers of the lines handled in syntax mode. The catch at the end of main
        // shows it, so that an error can be traced to the input line where it happened.
        String debugtrace="";
        arg= in_args;
        try
        {
            String fontSize= "scriptsize";
            int indentIndent=2;
            String lineSpacing= "singlespace";
            int maxCharsPerLine=84;
            int tabLength=4;
            String inputEncoding="t1";
            String backgroundColor="black";
            String foregroundColor="green";
            String headerColor="black";
            String lineNumberColor="yellow";

            // in/out params
            String fileName=null;
            String outputFileName=null;

            boolean includePreamble=false;
            String syntaxLng=null;

            // Bit masks for headerFlags: the header uses 1, 2 and 4, and the footer uses 8, 16 and
            // 32. The matching options add these bits, and the header and footer builder tests
            // them with &.
            int fileInHeader=1;
            int fileInFooter=8;
            int lastDocChangeInHeader=2;
            int lastDocChangeInFooter=16;
            int fileModifiedInHeader=4;
            int fileModifiedInFooter=32;

            int headerFlags=0;

            // Stays null unless numbering is enabled. Later it becomes the opening \textcolor
            // group for the number, passed into every texLine call.
            String lnPrefix=null;
            int lnFixedLength=0;



            // a vector with color declarations
            Vector colordefs= new Vector();

            // a vector holding all known colors
            Vector knowncolors= new Vector();
            // Colours treated as already defined, so getColor returns these names without writing
            // a \definecolor line.
            knowncolors.addElement("black");
            knowncolors.addElement("white");
            knowncolors.addElement("red");
            knowncolors.addElement("green");
            knowncolors.addElement("blue");
            knowncolors.addElement("cyan");
            knowncolors.addElement("magenta");
            knowncolors.addElement("yellow");


            //hex to dec for color_hex swap
            hexvals= new Hashtable();
            // Only lowercase keys exist. getColor lowercases its input first, so "FF8000" also
            // works.
            hexvals.put("0","0");
            hexvals.put("1","1");
            hexvals.put("2","2");
            hexvals.put("3","3");
            hexvals.put("4","4");
            hexvals.put("5","5");
            hexvals.put("6","6");
            hexvals.put("7","7");
            hexvals.put("8","8");
            hexvals.put("9","9");
            hexvals.put("a","10");
            hexvals.put("b","11");
            hexvals.put("c","12");
            hexvals.put("d","13");
            hexvals.put("e","14");
            hexvals.put("f","15");



            // Set by every option that takes a value, so that the next loop pass skips that value
            // instead of reading it as an option or a file name.
            boolean hasSkipped=false;
            // A small state machine for positional arguments: the first non-option argument is the
            // input file, and later ones are treated as the output file.
            int iStateInitialize=0;
            int iStateHaveInput=1;
            int iStateHaveOutput=2;

            int iState=iStateInitialize;

            // process params first
            if (arg.length==0) {System.out.println("00");displayHelp(false);}
            // Arguments are handled left to right. A message raised before -na has been seen still
            // opens a window, because haveawt is only cleared when -na is reached.
            for (int i=0; i<arg.length;i++)
            {
                if (hasSkipped==false)
                {
                    // A value option at the end of the list (so arg[i+1] is out of range) or a
                    // value that is not a number throws here. The catch then shows help in a
                    // window and exits.
                    try
                    {
                        // Matching uses startsWith, so the order of the tests matters. "-hc" must
                        // be tested before "-h", and any other argument beginning with "-h" falls
                        // through to help. The six header and footer switches take no value and
                        // only add their bit to headerFlags.
                        if (arg[i].startsWith("-fs"))
                        {fontSize= arg[i+1];
                        hasSkipped=true;}
                        else if (arg[i].startsWith("-mc"))
                        {maxCharsPerLine= Integer.parseInt(arg[i+1]);
                        hasSkipped=true;}
                        else if (arg[i].startsWith("-ls"))
                        {lineSpacing= arg[i+1];
                        hasSkipped=true;}
                        else if (arg[i].startsWith("-ii"))
                        {indentIndent= Integer.parseInt(arg[i+1]);
                        hasSkipped=true;}
                        else if (arg[i].startsWith("-tl"))
                        {tabLength= Integer.parseInt(arg[i+1]);
                        hasSkipped=true;}
                        else if (arg[i].startsWith("-fg"))
                        {foregroundColor= getColor(arg[i+1], colordefs, knowncolors);
                        hasSkipped=true;}
                        else if (arg[i].startsWith("-hc"))
                        {headerColor= getColor(arg[i+1], colordefs, knowncolors);
                        hasSkipped=true;}
                        else if (arg[i].startsWith("-bg"))
                        {backgroundColor= getColor(arg[i+1], colordefs, knowncolors);
                        hasSkipped=true;}
                        else if (arg[i].startsWith("-en"))
                        {inputEncoding= arg[i+1];
                        hasSkipped=true;}
                        else if (arg[i].startsWith("-fh"))
                        {headerFlags= headerFlags+fileInHeader;}
                        else if (arg[i].startsWith("-ff"))
                        {headerFlags= headerFlags+fileInFooter;}
                        else if (arg[i].startsWith("-th"))
                        {headerFlags= headerFlags+lastDocChangeInHeader;}
                        else if (arg[i].startsWith("-tf"))
                        {headerFlags= headerFlags+lastDocChangeInFooter;}
                        else if (arg[i].startsWith("-mh"))
                        {headerFlags= headerFlags+fileModifiedInHeader;}
                        else if (arg[i].startsWith("-mf"))
                        {headerFlags= headerFlags+fileModifiedInFooter;}
                        else if (arg[i].startsWith("-sh"))
                        {syntaxLng= arg[i+1];
                        hasSkipped=true;}
                        else if (arg[i].startsWith("-nc"))
                        {lineNumberColor= getColor(arg[i+1], colordefs, knowncolors);
                        hasSkipped=true;}
                        else if (arg[i].startsWith("-nu"))
                        {
                            // A bad length shows a message but does not stop the run.
                            // lnFixedLength stays 0, so numbering stays off.
                            try {
                                lnFixedLength= Integer.parseInt(arg[i+1]);
                                lnPrefix="";
                            }
                            catch (Exception o)
                            {display("ERROR in numbering decimals length:"+arg[i+1]);}

                        // The value is skipped even when parsing it failed, so a bad length is
                        // never taken as a file name.
                        hasSkipped=true;}
                        else if (arg[i].startsWith("-h"))
                        {
                            // Exits inside displayHelp, so no argument after -h is processed.
                            displayHelp(false);
                        }
                        else if (arg[i].startsWith("-ps"))
                        { includePreamble= true;}
                        else if (arg[i].startsWith("-na"))
                        {haveawt= false;}
                        else
                        {
                            // Because iState never moves past iStateHaveInput, every positional
                            // argument after the first replaces outputFileName, and the last one
                            // wins.
                            if (iState==iStateInitialize)
                            {fileName= arg[i];iState=iStateHaveInput;}else
                            {if (iState==iStateHaveInput)
                            {outputFileName=arg[i];}}
                        }
                    }catch(Exception e)
                    {displayHelp(true);}
                }
                else
                {hasSkipped=false;}
            }
            // shown in the title of the message window
            actualfilename=fileName;

            // The character table comes from the classpath resource "all." plus the -en value. If
            // that resource is missing, the reader cannot be built and the catch in main reports
            // the error.
            BufferedReader _tempReader2= new BufferedReader(new InputStreamReader(ClassLoader.getSystemClassLoader().getResourceAsStream("all."+inputEncoding)));
            // Indexed by character code 0 to 255; codes without an entry keep the visible
            // "unsupported" text in the output.
            String[] texstrings= new String[256];
                        
            for (int i=0; i<texstrings.length; i++)
            {
                texstrings[i]="unsupported char refs["+i+"]";
            }

            String _temp2=null;


            // True only between the \begin{lyxcode} and \end{lyxcode} marker lines of the
            // resource.
            boolean inlyxcode=false;

            while((_temp2 = _tempReader2.readLine()) != null)
            {
                // The end marker is tested before parsing and the begin marker after it, so
                // neither marker line is ever read as an entry.
                if (_temp2.startsWith("\\end{lyxcode}"))
                inlyxcode=false;
                // An entry line looks like "code:text". The number before the first colon is the
                // table index and everything after it is the TeX text. A line whose colon is at
                // position 0 is skipped, and an index above 255 throws.
                if (inlyxcode==true&& ((_temp2.trim().equals("")==false)) && (_temp2.indexOf(":")>0))
                texstrings[Integer.parseInt(_temp2.substring(0,_temp2.indexOf(":")))]=_temp2.substring(_temp2.indexOf(":")+1,_temp2.length());
                if (_temp2.startsWith("\\begin{lyxcode}"))
                inlyxcode=true;

            }
            _tempReader2.close();
            //tab init
            texstrings[9]="";
            // The tab entry becomes tabLength copies of the space entry. With the default of 4, a
            // tab is written as four spaces' worth of TeX.
            for(int i=0; i<tabLength;i++)
                                                 {
                texstrings[9]=texstrings[9]+texstrings[32];
            }

            // With numbering on, the prefix opens a \textcolor group in the number colour. texLine
            // adds the digits to it and closes it.
            if (lnFixedLength>0) {
                lnPrefix="\\textcolor{"+lineNumberColor+"}{";
            }//end if


            String indentindentation="";
            // The extra indent for continuation rows, made of indentIndent space entries.
            for (int i=0; i<indentIndent; i++)
            {indentindentation=indentindentation+texstrings[32];}





            // START init readers/writers
            // input
            BufferedReader _tempReader= new BufferedReader(new FileReader(fileName));
            String _temp=null;

            // output
            BufferedWriter output_stream=null;
            // Without an output file name, the TeX goes to standard output.
            if (outputFileName == null)
            {
                
                output_stream= new BufferedWriter(new OutputStreamWriter(System.out));
            }
            else
            {
                output_stream= new BufferedWriter(new FileWriter(new File(outputFileName)));
            // END init readers/writers

            }



            if(includePreamble)
            {

                    // With -ps, the bundled pshead.tex is copied first. A newline is written
                    // before each of its lines, so the output begins with an empty line.
                    BufferedReader _tempReaderHead= new BufferedReader(new InputStreamReader(ClassLoader.getSystemClassLoader().getResourceAsStream("pshead.tex")));
                    String read=null;
                    while ((read= _tempReaderHead.readLine())!= null)
                    {
                        output_stream.newLine();
                        output_stream.write(read);

                    }
                    _tempReaderHead.close();
                 }
            // The environment name is the current time in milliseconds, a string of digits used to
            // open and close the environment below.
            String envname=""+System.currentTimeMillis();

            // setup new enviroment with no indention
            output_stream.write("\\newenvironment{"+envname+"}");
            output_stream.newLine();
            
            // Defines a list based environment whose single empty item holds the listing: the
            // right margin equals the left one, text is ragged right, there is no extra item or
            // paragraph spacing, and the font is typewriter.
            output_stream.write("{\\begin{list}{}{");
            output_stream.newLine();


            output_stream.write("\\setlength{\\rightmargin}{\\leftmargin}");
            output_stream.newLine();
            output_stream.write("\\raggedright");
            output_stream.newLine();
            output_stream.write("\\setlength{\\itemsep}{0pt}");
            output_stream.newLine();
            output_stream.write("\\setlength{\\parsep}{0pt}");
            output_stream.newLine();

            output_stream.write("\\normalfont\\ttfamily}%");
            output_stream.newLine();
            output_stream.write("\\item[]}");
            output_stream.newLine();
            output_stream.write("{\\end{list}}");
            output_stream.newLine();

            // Starting the source code
            output_stream.write("\\begin{"+envname+"}");
            output_stream.newLine();

            // The font size is written as a bare command, so the -fs value must be a TeX size name
            // such as scriptsize.
            output_stream.write("\\"+fontSize);
            output_stream.newLine();
            output_stream.write("\\noindent");
            output_stream.newLine();

            // The -ls value goes inside \begin{...} unchanged. "spacing}{2" therefore yields
            // \begin{spacing}{2}.
            output_stream.write("\\begin{"+lineSpacing+"}");
            output_stream.newLine();


            // includes the syntax datas if syntax is set
            int[] worddelimiters=null;
            // Syntax tables: worddelimiters holds the characters that split words, streamchars
            // holds every character found in any stream marker, _wordcolors maps a word to its
            // colour, _streamends maps a start marker to its end marker, and _streamcolors maps an
            // end marker to its colour.
            Vector streamchars=null;
            Hashtable _wordcolors=null;
            Hashtable _streamends=null;
            Hashtable _streamcolors=null;
            if (syntaxLng!=null)
            {
                Vector temp_worddelimiters= new Vector();
                streamchars= new Vector();
                _wordcolors= new Hashtable();
                _streamends= new Hashtable();
                _streamcolors= new Hashtable();

                // The classpath resource named after the language holds up to three sections, each
                // ended by a closing line that repeats its name. A missing end line makes readLine
                // return null, which throws and ends in the catch in main.
                BufferedReader _tempReaderSyntax= new BufferedReader(new InputStreamReader(ClassLoader.getSystemClassLoader().getResourceAsStream(syntaxLng+".syntax")));
                String read=null;
                while ((read= _tempReaderSyntax.readLine())!= null)
                {
                    // colour name of the words group being read
                    String groupcolor=null;

                    // reads the defined delimiters and adds to worddelimiters vector
                    if (read.startsWith("worddelimiters{"))
                    {read= _tempReaderSyntax.readLine();
                    while ((read.equals("}worddelimiters")==false))
                    {
                        temp_worddelimiters.addElement(read);
                        read= _tempReaderSyntax.readLine();
                    }
                    // read delimiter chars to int array
                    worddelimiters= new int[temp_worddelimiters.size()];
                    for (int i=0; i<temp_worddelimiters.size();i++)
                    {
                        // Only the first character of each delimiter line counts. An empty line
                        // would throw here.
                        worddelimiters[i]=((String)temp_worddelimiters.elementAt(i)).charAt(0);
                    }
                    //finished read delimiters in array worddelimeters
                }
                    if (read.startsWith("words{"))
                        {read= _tempReaderSyntax.readLine();
                    while ((read.equals("}words")==false))
                    {
                        // Inside words{, a line ending in "{" names a colour, the lines after it
                        // are words in that colour, and a line starting with "}" closes the group.
                        // Lines outside a group that do not open one are ignored.
                        if (groupcolor==null)
                        {
                            // outside a group, a line ending in "{" opens one
                            if (read.endsWith("{"))
                            {
                                groupcolor= read.substring(0,read.length()-1);
                            }
                        }
                        
                        else if (groupcolor!=null)
                        {
                            // Each word's colour goes through getColor, so a hex or decimal group
                            // colour gets its \definecolor added once and every word stores the
                            // lowercase name.
                            if (read.startsWith("}"))
                            {groupcolor=null;}
                            else
                            {_wordcolors.put(read, getColor(groupcolor,colordefs, knowncolors));}
                            }

                        read= _tempReaderSyntax.readLine();
                    }
                    
                }



                    // Stream entries come in groups of three lines: the start marker, the end
                    // marker or LINEEND, and the colour.
                    if (read.startsWith("streams{"))
                    {
                        String stream;
                        String endstream;
                        
                        stream=_tempReaderSyntax.readLine();
                        while (stream.equals("}streams")==false)
                        {
                            // Every character of every marker is collected, because the stream
                            // pass below treats only these characters as token characters.
                            char[] ss= stream.toCharArray();
                            for (int i=0; i<ss.length;i++)
                            {
                                Character cc= new Character(ss[i]);
                                if (streamchars.contains(cc))
                                {}
                                else {streamchars.addElement(cc);}
                            }
                            endstream=_tempReaderSyntax.readLine();
                            // LINEEND is a keyword, not text to match, so its letters are not
                            // added to streamchars.
                            if (endstream.equals("LINEEND"))
                            {}
                            else
                           {
                            char[] ee= endstream.toCharArray();
                            for (int i=0; i<ee.length;i++)
                            {
                                Character cc= new Character(ee[i]);
                                if (streamchars.contains(cc))
                                {}
                                else {streamchars.addElement(cc);}
                            }
                            }

                            // start streaminfos read
                            _streamends.put(stream,endstream);
                            // Colours are keyed by the end marker, so two streams that share an
                            // end marker take the colour read last.
                            _streamcolors.put(endstream, getColor(_tempReaderSyntax.readLine(), colordefs, knowncolors));
                            stream=_tempReaderSyntax.readLine();
                        }

                    }

                 }
                _tempReaderSyntax.close();
                
            }

            
            // write out the defined colors
            for (int i=0; i<colordefs.size();i++)
            {
                // All colours from the options and the syntax file are known only at this point,
                // so their definitions are written here, before the table that uses them.
                output_stream.write((String)colordefs.elementAt(i));
                output_stream.newLine();
            }

            // Defines column type z as a left aligned column with the background colour. The
            // longtable has only this one column, so each row holds one source line.
            output_stream.write("\\newcolumntype{z}{>{\\columncolor{"+backgroundColor+"}}l}");
            output_stream.newLine();
            output_stream.write("\\begin{longtable}{z}");
            output_stream.newLine();

            String namestring="";
            String namestringfooter="";

            // headerFlags is 0 unless at least one of -fh, -ff, -th, -tf, -mh or -mf was given.
            // Otherwise both strings stay empty and the header and footer rows are written with no
            // text.
            if (headerFlags!=0)
            {
                //set namestrings
                String _header="";
                String _footer="";

                Calendar currentTime= Calendar.getInstance();
                Calendar cmodfile = Calendar.getInstance();
                cmodfile.setTime(new Date(new File(fileName).lastModified()));
                // Dates use the form day.month.year, with 1 added to the month because Calendar
                // counts months from zero.
                String currenttimehuman= currentTime.get(currentTime.DAY_OF_MONTH)+"."+(currentTime.get(currentTime.MONTH)+1)+"."+currentTime.get(currentTime.YEAR);
                String filemodhuman= cmodfile.get(cmodfile.DAY_OF_MONTH)+"."+(cmodfile.get(cmodfile.MONTH)+1)+"."+cmodfile.get(cmodfile.YEAR);

                // the file name goes through the character table like the listing
                String texfilename="";
                // Characters above 255 have no table entry and are copied as they are. Lower ones
                // get the same TeX text as in the listing.
                for (int i=0; i<fileName.length(); i++)
                {texfilename=texfilename+(fileName.charAt(i)<texstrings.length ? texstrings[fileName.charAt(i)] : String.valueOf(fileName.charAt(i)));}
                if ((headerFlags&fileInHeader)==fileInHeader) {_header=_header+" | filename:"+texfilename;}
                if ((headerFlags&fileInFooter)==fileInFooter) {_footer=_footer+" | filename:"+texfilename;}
                if ((headerFlags&lastDocChangeInHeader)==lastDocChangeInHeader) {_header=_header+" | lastdocchange:"+currenttimehuman;}
                if ((headerFlags&lastDocChangeInFooter)==lastDocChangeInFooter) {_footer=_footer+" | lastdocchange:"+currenttimehuman;}
                if ((headerFlags&fileModifiedInHeader)==fileModifiedInHeader) {_header=_header+" | lastfilemodified:"+filemodhuman;}
                if ((headerFlags&fileModifiedInFooter)==fileModifiedInFooter) {_footer=_footer+" | lastfilemodified:"+filemodhuman;}

                //format filestrings, dropping the leading " | "
                if (_header.length()>0) {namestring=_header.substring(3,_header.length());}
                // For example, -fh with -th builds " | filename:x | lastdocchange:d", and
                // substring(3) turns it into "filename:x | lastdocchange:d".
                if (_footer.length()>0) {namestringfooter=_footer.substring(3,_footer.length());}
            }

            // Each text row is followed by \endhead or \endfoot, so longtable repeats it at the
            // top or bottom of every page.
            output_stream.write("\\endhead{\\textcolor{"+headerColor+"}{"+namestring+"}}");
            output_stream.newLine();
            output_stream.write("\\endhead");
            output_stream.newLine();
            output_stream.write("\\endfoot{\\textcolor{"+headerColor+"}{"+namestringfooter+"}}");
            output_stream.newLine();
            output_stream.write("\\endfoot");
            output_stream.newLine();
            // The 1 based number of the input line, used for line numbering and in messages.
            int actualline=0;

            // end marker of a stream still open, kept across lines
            String nextstreampart=null;
            // read the file
            while((_temp = _tempReader.readLine()) != null)
            {
                actualline++;
                // a temporary indentation string
                String indent="";
                // flags whether the tab indentation is complete
                boolean tabs=false;
                int actualChar=0;
                // Every source line opens a row with the optional number and a \textcolor group in
                // the foreground colour. Colour switches inside the line close and reopen that
                // group.
                texLine("start", output_stream, foregroundColor, actualline,lnFixedLength,lnPrefix,texstrings);
                char[] tochars= _temp.toCharArray();
                String[] colors=null;
                if (syntaxLng!=null)
                {
                    debugtrace=debugtrace+actualline+"\n";
                    // One extra slot is needed because a word or stream that ends the line marks
                    // the position just past its last character.
                    colors= new String[tochars.length+1];
                    StreamTokenizer stok=null;
                    // The keyword pass runs only when no stream is carried over from the previous
                    // line. Otherwise the whole start of the line belongs to that stream.
                    if (nextstreampart==null)
                    {
                        stok= new StreamTokenizer(new StringReader(_temp));
                        stok.resetSyntax();
                        // After resetSyntax, every code up to 256 is a word character and only the
                        // delimiters split tokens, so each token is one candidate word.
                        stok.wordChars(0,texstrings.length);
                        for (int l=0; l<worddelimiters.length;l++)
                        {stok.whitespaceChars(worddelimiters[l],worddelimiters[l]);}

                        // iterate till end is reached
                        int r=0;
                        while (stok.nextToken()!=stok.TT_EOF)
                        {
                            // The token's column is found by moving r forward until the rest of
                            // the line starts with it. Because r only moves forward, repeated
                            // words are located in order.
                            while (_temp.substring(r,_temp.length()).startsWith(stok.sval)==false)
                            {r=r+1;}
                            String d=null;
                            // A keyword marks its first column with its colour and the column just
                            // past it with the foreground colour.
                            if((d=(String)_wordcolors.get(stok.sval))!=null)
                            {colors[r]=d;
                            colors[r+stok.sval.length()]=foregroundColor;
                            }else
                            {
                                
                                try {
                                    // Any token that Double.parseDouble accepts takes the colour
                                    // stored under the key "\"number". If there is no such entry,
                                    // only the switch back to the foreground is marked.
                                    Double.parseDouble(stok.sval);
                                    
                                    colors[r]=(String)_wordcolors.get("\"number");
                                    colors[r+stok.sval.length()]=foregroundColor;
                                }catch(Exception e){

                                }
                            }
                            r=r+stok.sval.length();
                        }
                    }// end words def
                    // A second tokenizer is made for the stream pass. Its colours are set after
                    // the word pass, so they replace any keyword colours inside a stream.
                    stok= new StreamTokenizer(new StringReader(_temp));

                    stok.resetSyntax();
                    stok.wordChars(0,texstrings.length);

                    for (int u=0; u<texstrings.length; u++)
                    {
                        if (streamchars.contains(new Character((char)u)))
                        {}
                        else
                        {stok.whitespaceChars(u,u);}
                    }

                    int r=0;
                    int streamstart=-1;

                    // A stream carried over from the previous line starts at column 0 of this one.
                    if (nextstreampart!=null)
                    {streamstart=0;}

                    while (stok.nextToken()!=stok.TT_EOF)
                    {

                        
                        while (_temp.substring(r,_temp.length()).startsWith(stok.sval)==false)
                        {r=r+1;}
                        if (nextstreampart==null)
                        {
                            String d=null;
                            String tmp="";

                            char[] a= stok.sval.toCharArray();
                            boolean b=false;
                            int c=0;
                            String f=null;
                            do
                            {
                                tmp=tmp+String.valueOf(a[c]);
                                if ((f=(String)_streamends.get(tmp))!=null)
                                {b=true;}
                                c=c+1;
                                if (c>=a.length){b=true;}
                            }while(b==false);

                            
                            // A start was found, so the stream opens at r and the search for its
                            // end begins right after the start marker.
                            if (f!=null)
                            {
                                nextstreampart=f;
                                streamstart=r;
                                r=r+tmp.length();
                            }
                            
                        }
                        if (nextstreampart!=null)
                        {

                            // A LINEEND stream colours from its start to the end of the line, the
                            // rest of the line is not scanned, and nothing carries over to the
                            // next line.
                            if (nextstreampart.equals("LINEEND"))
                            {
                                // whole line colored
                                for (int q=streamstart;q<tochars.length;q++)
                            {
                                colors[q]=null;
                            }
                                colors[streamstart]=(String)_streamcolors.get(nextstreampart);
                                nextstreampart=null;
                                break;
                            }
                            int o=0;
                            if (stok.sval.toCharArray().length>nextstreampart.toCharArray().length)
                            {
                                int tokenstart=r;
                                for (int s=0; s<=((stok.sval.toCharArray().length)-nextstreampart.toCharArray().length);s++)
                                {
                                    if (_temp.substring(tokenstart+s,_temp.length()).startsWith(nextstreampart))
                                    {
                                        r=tokenstart+s;
                                        o=1;
                                    }
                                }
                            }
                            if (_temp.substring(r,_temp.length()).startsWith(nextstreampart))
                            {
                                o=1;
                            }
                            if (o==1)
                            {
                                // check if escaped
                                int escapedcolor=0;
                                // An end marker right after one backslash counts as escaped, but
                                // two backslashes cancel the escape. For example, in s = "a\"b";
                                // the quote after the backslash is skipped and the stream closes
                                // at the quote after b.
                                if(r>=1)
                                {
                                    if (tochars[r-1]=='\\')
                                        {escapedcolor=1;

                                    }
                                    if ((r>1) && (tochars[r-2]=='\\'))
                                        {escapedcolor=0;}
                                }
                                if (escapedcolor==0)
                                {
                                // Marks inside the stream are cleared so that keyword colours
                                // cannot show through. The stream colour is then set at its start,
                                // and the foreground colour just past the end marker.
                                for (int q=streamstart;q<r;q++)
                                {
                                    colors[q]=null;
                                }
                                colors[streamstart]=(String)_streamcolors.get(nextstreampart);
                                colors[r+nextstreampart.length()]=foregroundColor;
                                streamstart=r;
                                r=r+nextstreampart.length();
                                nextstreampart=null;
                                // The stream is closed, so the next token is tested again as a
                                // possible start marker.
                                continue;
                                }
                                else {r=r+nextstreampart.length();}
                            }
                        }
                        
                    }
                    // A stream still open at the line end colours from its start to the end of the line.
                    if (nextstreampart!=null)
                    {
                        for (int q=streamstart;q<tochars.length;q++)
                        {colors[q]=null;}
                        colors[streamstart]=(String)_streamcolors.get(nextstreampart);
                    }

                }// end syntaxhandling end
                
                
                // standard color it's important to declare variable outside of a loop, otherwise the
                // syntax color memory isn't working
                String col= foregroundColor;
                // actualChar counts output columns for the line break check, so a tab counts as
                // tabLength columns.
                for (int i=0; i<tochars.length;i++)
                {

                    // tab handling
                    actualChar=actualChar+1;

                    // Leading tabs build indent, one tab string per tab; after the last leading tab
                    // indentindentation is added once and collecting stops.
                    if (tochars[i]=='\t')
                    {
                        actualChar=actualChar+tabLength-1;
                        if (tabs==false)
                        {
                        // Only a run of leading tabs builds indent. At the first non-tab
                        // character, or at the end of the line, indentindentation is added once
                        // and tabs stops further collection.
                        indent=indent+texstrings[9];
                        if (tochars.length>i+1)
                        {
                        if (tochars[i+1]!='\t')
                        {indent=indent+indentindentation;tabs=true;}
                        }
                        else{tabs=true;}
                        }
                    }

                    if (syntaxLng!=null)
                    {
                        // A marked position closes the current colour group and opens a new one.
                        // col remembers the colour, so a wrapped row can reopen it.
                        if (colors[i]!=null)
                        {
                            col=colors[i];
                            newColor(output_stream, colors[i]);
                        }
                    }

                    // Codes above 255 are past the table, throw here and end in the catch
                    // of main.
                    output_stream.write(texstrings[tochars[i]]);
                    
                    // Closes the table row and opens a new one indented by indent.
                    if (actualChar>maxCharsPerLine)
                    {
                        // end block lines indent and color formating
                        texLine("end", output_stream, foregroundColor,actualline,lnFixedLength,lnPrefix,texstrings);
                        // With no indentation yet, indent gets indentindentation, so later
                        // continuation rows are indented too.
                        actualChar= indent.length();
                        // do an initial indent
                        
                        if (actualChar==0)
                        {indent=indent+indentindentation;}

                        // Only a message is shown. Processing goes on and the indent is still
                        // written.
                        if (actualChar>maxCharsPerLine)
                        {
                            display("ERROR: indentationlength greater than maxcharsperline.\n"+
                            "indentation:"+indent+"\n"+
                            "maxcharsperline:"+maxCharsPerLine+"\n"+
                            "line["+actualline+"]:\n"+
                            _temp.trim()+"\n\n"+
                            "hint: decrease tl or increase mc");
                        }

                        // The continuation row reopens the colour in use, so a keyword or stream
                        // that spans the break keeps its colour. It also repeats the line number
                        // of the same source line.
                        texLine("start", output_stream, col, actualline, lnFixedLength, lnPrefix, texstrings);


                        output_stream.write(indent);
                        
                    }


                }
                    // Closes the colour group and ends the table row for the source line.
                    texLine("end", output_stream, foregroundColor, actualline,lnFixedLength,lnPrefix,texstrings);
            }
            // postline
            output_stream.write("\\end{longtable}");
            output_stream.newLine();
            output_stream.write("\\end{"+lineSpacing+"}");
            output_stream.newLine();
            output_stream.write("\\end{"+envname+"}");
            output_stream.newLine();

            if(includePreamble)
            {
                    // With -ps, psfoot.tex is copied after the listing, with a newline after each
                    // line, to end the document.
                    BufferedReader _tempReaderFoot= new BufferedReader(new InputStreamReader(ClassLoader.getSystemClassLoader().getResourceAsStream("psfoot.tex")));
                    String read=null;
                    while ((read= _tempReaderFoot.readLine())!= null)
                    {
                        output_stream.write(read);
                        output_stream.newLine();
                    }
                    _tempReaderFoot.close();

            }
            // Flushing before close makes sure everything reaches standard output or the file.
            output_stream.flush();
            output_stream.close();
            _tempReader.close();
    }catch(Exception e){
            // Any failure in main, such as a missing file or resource or a character code above
            // 255, ends up here and shows the exception with the trace of line numbers.
            display("ERROR in main:"+e+"\n"+debugtrace);
    }
    // The process ends with status 0 in every case, including after an error.
    System.exit(0);
}

    /**
     * Closes the open \textcolor group and opens another in the new colour, so the output never
     * nests colour groups more than one deep. A group must already be open, which texLine("start")
     * ensures.
     */
    private static void newColor(BufferedWriter in_writer, String in_color) throws Exception
    {
        in_writer.write("}\\textcolor{"+in_color+"}{");
    }

    /**
     * "start" writes the optional line number and opens a colour group; "end" closes the group and
     * ends the table row with \\. in_prefix is a local copy, so the digits added here never build
     * up in the caller's lnPrefix across calls.
     */
    private static void texLine(String startend, BufferedWriter in_writer, String in_color,
                                int in_actualline, int in_fixedlength, String in_prefix, String[] texstrings)
                                throws Exception
    {

        if (startend.equals("start"))
        {
            
            String tmp="";
            if (in_fixedlength>0)
            {
                int zerosbegin=0;
                char[] digits=(""+in_actualline).toCharArray();

                // A line number with more digits than the fixed length stops the whole run with
                // status 0.
                if (digits.length>in_fixedlength)
                {display("ERROR linenumbering to small. aborting\nhint: increase the -nu param");
                System.exit(0);}
                for (int i=0; i<in_fixedlength; i++)
                {

                    if ((i+digits.length)<in_fixedlength)
                    {in_prefix=in_prefix+texstrings[48];
                    zerosbegin=i+1;
                    }
                    else
                    {in_prefix=in_prefix+texstrings[digits[i-zerosbegin]];}
                }

            // The number is followed by one space entry, and its colour group is closed before the
            // line's own colour group opens.
            in_prefix=in_prefix+texstrings[32]+"}";
            
            tmp=in_prefix;
            }

            // Without numbering, tmp stays empty and only the colour group is opened.
            in_writer.write(tmp+"\\textcolor{"+in_color+"}{");

        }
        else if(startend.equals("end"))
        {in_writer.write("}\\\\");
        in_writer.newLine();
        }
        else{display("invalid param in texLine("+startend+")"+":accepted params are 'start', 'end'");}
    }


}
