/*
 * Runs the whole print flow on one PDF from the command line. main runs the start test through
 * JUnit and exits with 0 on success and 1 otherwise. The test creates the service, discovers and
 * prints the printers it offers, queues the file named by the pdf system property, and waits up to
 * ten seconds. Finally it prints the job's last state and the latest toast.
 */
package tallerex.elio.vrpdriver;

import android.print.PrintJobInfo;
import android.print.PrinterInfo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start: Robolectric is the host, and this class does the print spooler's part.
 * mvn -q test-compile exec:exec -Dpdf=receipt.pdf
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // The exit code tells whether the single test passed.
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        TransferPrintService service = Robolectric.setupService(TransferPrintService.class);
        Spooler spooler = new Spooler(service);
        for (PrinterInfo printer : spooler.discover()) {
            System.out.println("Offered printer: " + printer);
        }

        // The pdf property must be set; if it is missing, new File(null) throws.
        PrintJobInfo job = spooler.queue(service, new File(System.getProperty("pdf")));
        // The job can still be queued when this returns, for example after a licence refusal.
        spooler.awaitEnd();
        System.out.println("Print job " + job.getLabel() + ": " + PrintJobInfo.stateToString(job.getState()));
        // The toast shows messages such as the licence refusal; it is null if no toast was shown.
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
