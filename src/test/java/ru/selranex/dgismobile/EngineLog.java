package ru.selranex.dgismobile;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Captures the "[engine] Class.method(args)" lines that the engine stand-in prints to System.err. */
public class EngineLog extends ExternalResource
{
    private final ByteArrayOutputStream lines = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before()
    {
        original = System.err;
        System.setErr(new PrintStream(lines, true));
    }

    @Override
    protected void after()
    {
        System.setErr(original);
    }

    /** The argument text of each call of "Class.method", in order. */
    public List<String> calls(String method)
    {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile("\\[engine\\] " + Pattern.quote(method) + "\\((.*)\\)").matcher(lines.toString());
        while (m.find())
            found.add(m.group(1));
        return found;
    }
}
