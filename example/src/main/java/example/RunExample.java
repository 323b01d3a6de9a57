package example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Runs one example host class (a Robolectric-run class) through JUnit's runner and prints any crash. */
public class RunExample {
    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(Class.forName(args[0]));
        for (Failure failure : result.getFailures()) {
            System.out.println("example crashed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
