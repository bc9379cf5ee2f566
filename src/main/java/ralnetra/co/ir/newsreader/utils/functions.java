/*
 * Turns the characters of code into a number. Each funcN adds one linear term per character (a
 * multiplier times the char value, plus an offset) to the shared result and returns it as decimal
 * text. code must be set first; null throws NullPointerException. Int overflow wraps silently.
 */
package ralnetra.co.ir.newsreader.utils;

public class functions {

    public functions()
    {
    }
    public String code;

    // accumulates across calls; never reset
    public int result = 0;
    public String func1()
    {
        for (char c:
             code.toCharArray()) {
           result+=(int)(27*c)-4;
        }
        return Integer.toString(result);
    }
    public String func4()
    {
        for (char c:
                code.toCharArray()) {
            result+=(int)(11*c)+5;
        }
        return Integer.toString(result);
    }
    public String func2()
    {
        for (char c:
                code.toCharArray()) {
            // For a new object with code "A" (65), this adds 65 + 13 - 6 = 72 and returns "72"; a
            // second call returns "144".
            result+=(int)(c)+13-6;
        }
        return Integer.toString(result);
    }
    public String func3()
    {
        for (char c:
                code.toCharArray()) {
            result+=(int)(28*c)+266;
        }
        return Integer.toString(result);
    }
    public String func5()
    {
        for (char c:
                code.toCharArray()) {
            result+=(int)(88*c)+39;
        }
        return Integer.toString(result);
    }
}
