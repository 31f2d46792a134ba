/*
 * These tests run the Src2TeX4Lyx converter as a separate process and check the LaTeX longtable
 * text it writes for the options given. The run helper launches the process and returns its merged
 * console output. The input helper writes the source text to a file. The convert helper chains the
 * two, reads the output file back and returns it. Every helper works in the same temporary
 * directory under fixed file names, so each call replaces the previous call's input and output
 * files.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program in a child JVM (main always ends in System.exit), with -na so every message
 * goes to the console. Files are written and read as ISO-8859-1, the charset the child runs with.
 */
class Src2TeX4LyxTest
{
    /**
     * JUnit supplies a new directory for each test, so files from one test never reach another.
     */
    @TempDir
    Path dir;

    private String run(String... args) throws Exception
    {
        // The child uses the test runner's own java binary, and the classpath "target/classes" is
        // resolved against the working directory, so the compiled classes must be there. Arguments
        // from the caller follow "-na".
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Dfile.encoding=ISO-8859-1", "-cp", new File("target/classes").getAbsolutePath(), "Src2TeX4Lyx", "-na"));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so error messages appear in the returned
        // text. The exit code is never checked, so tests judge success only by that text.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), ISO_8859_1);
        p.waitFor();
        return out;
    }

    private String input(String text) throws Exception
    {
        Path in = dir.resolve("in_1.txt");
        Files.write(in, text.getBytes(ISO_8859_1));
        return in.toString();
    }

    /** Converts text with the options into an output file and returns that file, or "" if none was written. */
    private String convert(String text, String... opts) throws Exception
    {
        Path out = dir.resolve("out.tex");
        // The old file is deleted first, so a file from an earlier call in the same test cannot
        // pass as fresh output and "" reliably means nothing was written.
        Files.deleteIfExists(out);
        List<String> args = new ArrayList<>(Arrays.asList(opts));
        // The input path and then the output path go last, after all options.
        args.add(input(text));
        args.add(out.toString());
        run(args.toArray(new String[0]));
        return Files.exists(out) ? new String(Files.readAllBytes(out), ISO_8859_1) : "";
    }

    @Test
    void helpListsEveryOptionOnItsOwnLines() throws Exception
    {
        String help = run("-h");
        assertTrue(help.contains("Syntax:"), help);
        // The help text must have "-h used." followed by a blank line, then "-ps" alone on its own
        // line.
        assertTrue(help.contains("-h used.\n\n-ps\n"), help);
    }

    @Test
    void convertsSpecialsAndLatin1IntoRows() throws Exception
    {
        // Underscore and the TeX specials become escapes and spaces become "~". The characters ä
        // and ÿ become \"a and \"y, and each source line becomes one green row ending in \\.
        String tex = convert("a_b #$%&{}\\^~\"\n\u00e4 x\u00ff\n");
        assertTrue(tex.contains("\\begin{longtable}{z}\n"), tex);
        assertTrue(tex.contains("\\endfoot\n"
                + "\\textcolor{green}{a\\_b~\\#\\$\\%\\&\\{\\}\\textbackslash{}\\textasciicircum{}\\textasciitilde{}\\textquotedbl{}}\\\\\n"
                + "\\textcolor{green}{\\\"a~x\\\"y}\\\\\n"
                + "\\end{longtable}\n"), tex);
    }

    @Test
    void layoutBreaksIndentsTabsAndSizes() throws Exception
    {
        // The 21-letter line is split after "abcdefghijk". The continuation row gets two "~" from
        // -ii 2, and the tab becomes three "~" from -tl 3.
        String tex = convert("abcdefghijklmnopqrstu\n\tx\n", "-mc", "10", "-ii", "2", "-tl", "3", "-fs", "small", "-ls", "doublespace");
        assertTrue(tex.contains("{abcdefghijk}\\\\\n\\textcolor{green}{~~lmnopqrstu}\\\\\n\\textcolor{green}{~~~x}\\\\\n"), tex);
        assertTrue(tex.contains("\n\\small\n"), tex);
        assertTrue(tex.contains("\n\\begin{doublespace}\n"), tex);
    }

    @Test
    void hexAndDecimalColoursAreDefinedOnceAndUsed() throws Exception
    {
        String tex = convert("x\n", "-fg", "ff8000", "-bg", "255,128,0");
        // Splitting with limit -1 and subtracting one counts the matches. Each colour is defined
        // exactly once, with 128/255 shown as 0.5019608.
        assertEquals(1, tex.split("\\\\definecolor\\{ff8000\\}\\{rgb\\}\\{1.0,0.5019608,0.0\\}", -1).length - 1, tex);
        assertEquals(1, tex.split("\\\\definecolor\\{255,128,0\\}\\{rgb\\}\\{1.0,0.5019608,0.0\\}", -1).length - 1, tex);
        assertTrue(tex.contains("\\columncolor{255,128,0}"), tex);
        assertTrue(tex.contains("\\textcolor{ff8000}{x}\\\\"), tex);

        Path out = dir.resolve("bad.tex");
        assertTrue(run("-fg", "zz", input("x\n"), out.toString()).contains("ERROR in your color def"));
        // The output for a bad colour must hold no table row, if any file exists at all.
        assertFalse(Files.exists(out) && new String(Files.readAllBytes(out), ISO_8859_1).contains("\\\\"));
    }

    @Test
    void lineNumbersArePaddedAndMustFit() throws Exception
    {
        assertTrue(convert("x\n", "-nu", "3").contains("\\textcolor{yellow}{001~}\\textcolor{green}{x}\\\\"));
        String tenLines = "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n";
        // Ten lines need two digits, which is more than width 1 allows.
        assertTrue(run("-nu", "1", input(tenLines)).contains("ERROR linenumbering to small"));
    }

    @Test
    void fileInformationGoesIntoHeadAndFoot() throws Exception
    {
        String tex = convert("x\n", "-fh", "-ff", "-th", "-tf", "-mh", "-mf");
        String info = "\\{\\\\textcolor\\{black\\}\\{filename:[^|]*in\\\\_1.txt \\| lastdocchange:[0-9.]+ \\| lastfilemodified:[0-9.]+\\}\\}\n";
        // "(?s)" lets ".*" cross newlines. The same info line must sit between the two \endhead
        // markers and between the two \endfoot markers.
        assertTrue(tex.matches("(?s).*\\\\endhead" + info + "\\\\endhead\n\\\\endfoot" + info + "\\\\endfoot\n.*"), tex);
    }

    @Test
    void everyEncodingConvertsItsUpperHalf() throws Exception
    {
        for (String en : new String[] {"cp1251", "cp866", "is088595", "koi8-r", "koi8-u", "latin1", "latin2",
                "latin3", "latin4", "latin5", "latin9", "pt154", "t1"})
        {
            String tex = convert("_\u00e4\n", "-en", en);
            // Byte 0xE4 comes out as TeX's ^^e4 in every encoding except t1, which gives \"a.
            assertTrue(tex.contains("{\\_" + (en.equals("t1") ? "\\\"a" : "^^e4") + "}\\\\"), en + ":" + tex);
        }
        assertTrue(run("-en", "xx", input("x\n")).contains("ERROR in main"));
    }

    @Test
    void preambleMakesACompleteDocument() throws Exception
    {
        // Trimming drops trailing whitespace so that endsWith can match.
        String tex = convert("x\n", "-ps").trim();
        assertTrue(tex.startsWith("\\documentclass{article}\n"), tex);
        assertTrue(tex.matches("(?s).*\\\\begin\\{document\\}.*\\\\begin\\{longtable\\}.*\\\\end\\{longtable\\}.*"), tex);
        assertTrue(tex.endsWith("\\end{document}"), tex);
    }

    @Test
    void javaSyntaxColoursWordsAndStreams() throws Exception
    {
        String tex = convert("int a = {0, 0};\ns = \"a \\\"q\\\" b\"; // c\n/** x\n * y\n */\n", "-sh", "java");
        // Keywords are cyan, numbers magenta, strings yellow with their escaped quotes kept
        // inside, and comments grey on every line they span.
        assertTrue(tex.contains("\\textcolor{green}{}\\textcolor{cyan}{int}\\textcolor{green}{~a~=~\\{}"
                + "\\textcolor{magenta}{0}\\textcolor{green}{,~}\\textcolor{magenta}{0}\\textcolor{green}{\\};}\\\\"), tex);
        assertTrue(tex.contains("\\textcolor{green}{s~=~}\\textcolor{yellow}{\\textquotedbl{}a~\\textbackslash{}\\textquotedbl{}q"
                + "\\textbackslash{}\\textquotedbl{}~b\\textquotedbl{}}\\textcolor{green}{;~}\\textcolor{aeaeae}{//~c}\\\\"), tex);
        assertTrue(tex.contains("\\textcolor{green}{}\\textcolor{aeaeae}{/**~x}\\\\\n"
                + "\\textcolor{green}{}\\textcolor{aeaeae}{~*~y}\\\\\n"
                + "\\textcolor{green}{}\\textcolor{aeaeae}{~*/}\\\\\n"), tex);
        tex = convert("s=\"/*\";\n", "-sh", "java");
        assertTrue(tex.contains("{s=}\\textcolor{yellow}{\\textquotedbl{}/*\\textquotedbl{}}\\textcolor{green}{;}\\\\"), tex);
        assertTrue(run("-sh", "nosuch", input("x\n")).contains("ERROR in main"));
    }
}
