package tallerex.elio.vrpdriver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ParcelUuid;
import android.printservice.PrintJob;
import android.util.Log;

import cn.weipass.pos.sdk.IPrint;
import cn.weipass.pos.sdk.LatticePrinter;
import cn.weipass.pos.sdk.Weipos;
import cn.weipass.pos.sdk.impl.WeiposImpl;

import com.basewin.aidl.OnPrinterListener;
import com.basewin.services.ServiceManager;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.pos.sdk.printer.PosPrinter;
import com.sunmi.controller.ICallback;
import com.sunmi.impl.V1Printer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintTask {

    /**
     * Service UUID for the RFCOMM socket, used only when the paired device reports no service
     * UUIDs of its own; ConnectAndWriteBluetooth.run prefers the first UUID the device advertises.
     */
    private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Descriptor of the job's PDF. The Apos and Aclas background tasks store their parameter here;
     * the Bluetooth thread keeps its own copy in a field of the same name, and the P2000 and
     * Orange tasks use local variables.
     */
    private ParcelFileDescriptor document;
    private Handler mHandler;
    private static String TAG = "VRP DRIVER";
    /**
     * The byte sink that every ESC-based path writes to. printApos points it at a wrapper around
     * the built-in printer, the Bluetooth thread replaces it with the socket's output stream, and
     * cancelSocket closes whichever stream it holds. Because there is one field, the most recent
     * assignment decides where any still-running task's bytes go.
     */
    private OutputStream out;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothSocket mBluetoothSocket;
    /**
     * Set true after a successful socket connect and cleared by cancelSocket; while it is true,
     * later Bluetooth jobs skip connecting and write to the existing out stream.
     */
    private boolean bluetoothConnected;
    /**
     * Only the Aclas path stores its PdfReader here; the other paths read the PDF through local
     * readers.
     */
    private PdfReader reader;
    /**
     * When non-null, a ready-made slip text that is printed in place of a PDF; the entry methods
     * then do not fetch the job's document, and the PrintJob is neither completed nor cancelled by
     * this class.
     */
    private String SumupSlip;


    /**
     * Created by initOrange. Both the printApos stream wrapper and PrintReceiptOrange call it, so
     * initOrange (directly or through initApos) has to run before either of those paths prints.
     */
    private V1Printer printer;
    private ICallback callback;
    /**
     * Paper width key passed to EscHelper.printHorizontalLine and compared with "eighty" to add
     * two extra line feeds at the end. printApos reads it from shared preferences and
     * printBluetooth takes it as an argument; the other entry methods leave it as it was.
     */
    private String printWidth;
    /**
     * Footer text printed after the receipt body; a footer containing '\n' is printed one piece
     * per line by every path.
     */
    private String zapatiText;
    /**
     * Path handed to PrintLogo. A null result from decoding that file is what makes each path skip
     * the logo.
     */
    private String logoPath;

    /**
     * The context serves preference lookups, resources, starting activities and the vendor printer
     * SDKs; mHandler receives the Bluetooth results, so PrintJob.complete and cancel run on the
     * handler's thread instead of the worker thread.
     */
    public PrintTask( Context context, Handler mHandler) {
      this.context = context;
      this.mHandler = mHandler;

        Log.d(TAG, "PrintTask()...");
    }

    /**
     * Stores the job settings in fields, wraps the built-in printer as out and queues
     * PrintReceiptApos. Only a real PDF job (not demo and no slip) fetches the document
     * descriptor, and only such a job is marked complete, which happens right after the task is
     * queued rather than after the printout ends.
     */
    public void printApos (PrintJob printJob, String zapatiText, String logoPath, Boolean isDemo, Boolean isSumup, String Firma, String Adresa, String SumupSlip) {
        this.logoPath = logoPath;
        Log.d(TAG, "printApos()...");
        this.IsDemo = isDemo;
        this.IsSumup = isSumup;
        this.SumupSlip = SumupSlip;
        this.Firma = Firma;
        this.Adresa = Adresa;
        this.zapatiText = zapatiText;
        // Reads the width from the "elio" preferences under the key named by R.string.paperWidth;
        // a missing value gives an empty string, which matches none of the width-specific steps
        // such as the "eighty" feed.
        this.printWidth = context.getSharedPreferences("elio", Context.MODE_PRIVATE)
                .getString(context.getString(R.string.paperWidth), "");
        // every byte of this path goes to the built-in printer that initOrange drives
        out = new OutputStream() {
            @Override
            public void write(int b) {
                // sendRAWData takes arrays, so a single byte is wrapped in a one-element array and
                // sent on its own.
                printer.sendRAWData(new byte[]{(byte) b});
            }

            @Override
            public void write(byte[] b, int off, int len) {
                // The slice is copied because sendRAWData takes a whole array.
                // OutputStream.write(byte[]) delegates here with offset 0 and the full length, so
                // every PrintApos call becomes one sendRAWData call; for example, off 2 and len 3
                // on a ten-byte array sends bytes 2, 3 and 4.
                printer.sendRAWData(Arrays.copyOfRange(b, off, off + len));
            }
        };

        // pfd stays null for demo and slip runs; the background task only reads from the
        // descriptor when neither applies.
        ParcelFileDescriptor pfd = null;
        if(!IsDemo) {
            if(SumupSlip == null) {
                pfd = printJob.getDocument().getData();
            }
        }

        // A new task object is made for each job because an AsyncTask instance can be executed
        // only once.
        PrintReceiptApos apos = new PrintReceiptApos();
        apos.execute(pfd);

        if(!IsDemo) {
            if(SumupSlip == null) {
                printJob.complete();
            }
        }
    }

    /**
     * The Apos path prints through the same V1Printer as printOrange, so its setup is initOrange;
     * call this before printApos.
     */
    public void initApos()
    {
        initOrange();
    }

    /**
     * Runs on a background thread. It collects embedded images and text from the PDF, then writes
     * an ESC byte stream through out in this order: printer setup and code page, optional logo,
     * first embedded image, optional slip, bold header line, body lines, closing rule, footer,
     * optional intent, a pause, and the final feed.
     */
    private class PrintReceiptApos extends AsyncTask<ParcelFileDescriptor, Void, Void> {

        @Override
        protected Void doInBackground(ParcelFileDescriptor... params) {
            // Null for demo and slip runs; those skip the reading block below entirely.
            document = params[0];
            String allText = "";
            List<Bitmap> allImages = new ArrayList<>();

            try {
                if (!IsDemo) {
                    if (SumupSlip == null) {

                        FileInputStream inputStream = new FileInputStream(document.getFileDescriptor());
                        PdfReader reader = new PdfReader(inputStream);

                    // Every cross-reference entry is visited, not only page resources, so image
                    // streams are found in object-number order. Streams whose Subtype is Image are
                    // kept; getStreamBytesRaw returns the bytes without applying the stream's
                    // filters, so only images stored in a format BitmapFactory reads on its own,
                    // such as JPEG, decode, and the rest give null and are dropped. Each kept
                    // image is scaled to 150×150.
                    for (int i = 0; i< reader.getXrefSize();i++) {
                        PdfObject object = reader.getPdfObject(i);

                        if (object == null || !object.isStream()) {
                            continue;
                        }

                        PdfStream stream = (PdfStream)object;
                        PdfObject pdfsubtype = stream.get(PdfName.SUBTYPE);
                        if(allText.contains("") || allText.contains(""))
                        {
                            continue;
                        }
                        if (pdfsubtype != null && pdfsubtype.toString().equals(PdfName.IMAGE.toString())) {

                            byte[] imgBytes = null;

                            imgBytes = PdfReader.getStreamBytesRaw((PRStream)stream);

                            if (imgBytes != null && imgBytes.length > 0) {
                                Bitmap imgBmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                                if (imgBmp != null) {
                                    allImages.add(getResizedBitmap(imgBmp, 150, 150));
                                }
                            }
                            }
                        }

                        // Page texts are joined with nothing between them, so a page that does not
                        // end in a newline runs straight into the next page's first line.
                        int pageCount = reader.getNumberOfPages();

                       for (int i = 1; i <= pageCount; i++) {
                             String currentText = PdfTextExtractor.getTextFromPage(reader, i);
                            allText += currentText;
                        }
                    }
                }
            } catch (IOException e) {
                // A failure while reading the PDF is only printed; printing then carries on with
                // whatever text and images were gathered, possibly none.
                e.printStackTrace();
            }

            try {

                // The two extra setup commands go out only on devices reporting this manufacturer
                // string; every device then gets the code page command, which matches the CP852
                // encoding used for all text below.
                if(Build.MANUFACTURER.equals("alps"))
                {
                    PrintApos(EscCommands.STANDARD_MODE);
                    PrintApos(EscCommands.ZERO_SPACING);
                }
                PrintApos(EscCommands.SET_CODE_PAGE_PC852);

                byte[] changeLine = {};
                byte[] changeLineEnd = {};
                String htmlText="";
                String zbytokText="";
                int lineNumber = 0;
                int index_firma=1;
                int index_adresa=2;
                boolean addEur=true;
                boolean zaMFZ=false;


                // Non-breaking spaces from the extracted text become ordinary spaces before any
                // line is matched or encoded.
                htmlText = allText.replace('\u00A0', ' ');



                // PrintLogo is called once as the presence test and again for the bitmap, so the
                // file is decoded twice.
                if (PrintLogo(logoPath) != null) {
                    out.write(changeLine);
                    Bitmap imgPrint = PrintLogo(logoPath);
                    imgPrint = getResizedBitmap(imgPrint, 150, 150);
                    ImageHelper.getPixelsSlow(imgPrint);
                }

                // The first image found in the PDF, the one with the lowest object number, is
                // printed near the top at 200×200.
                Bitmap imageFooter = null;
                if (!allImages.isEmpty())
                {
                    imageFooter = allImages.get(0);
                }

                PrintApos(changeLine);
                if (imageFooter != null) {

                    int[][] pixels;
                    pixels = ImageHelper.getPixelsSlow(Bitmap.createScaledBitmap(imageFooter, 200, 200, true));
                    ImageHelper.printImage(out, pixels);
                }
                PrintApos(changeLineEnd);
                // All text goes out as CP852 to match the code page selected at the start;
                // characters CP852 cannot represent are replaced by the encoder's replacement
                // byte.
                PrintApos("\r\n".getBytes("CP852"));

                // On this path the slip is printed after the top image and the body, footer and
                // feed still follow; the Bluetooth path stops right after the slip.
                if(SumupSlip != null)
                {
                    PrintApos(SumupSlip.getBytes("CP852"));
                }

                // Only when the first newline sits after position 0 is the first line cut off and
                // printed bold between line spacing 24 and 30, followed by a rule. htmlText then
                // holds the rest, which is also what restText starts from for a real job. For
                // example "Shop\nStreet\n" prints "Shop\n" as the header and leaves "Street\n"; a
                // text starting with '\n' keeps its empty first line for the loop.
                if (!htmlText.isEmpty()) {
                    int lineSeparatorIndex = htmlText.indexOf('\n');

                    if (lineSeparatorIndex > 0) {
                        String firstLine = htmlText.substring(0, lineSeparatorIndex + 1);
                        htmlText = htmlText.substring(lineSeparatorIndex + 1);

                        PrintApos(EscCommands.SET_BOLD_FONT);
                        PrintApos(EscCommands.SET_LINE_SPACE_24);
                        PrintApos(changeLine);
                        PrintApos(firstLine.getBytes("CP852"));
                        PrintApos(EscCommands.SET_LINE_SPACE_30);
                        EscHelper.printHorizontalLine(out, printWidth);
                        PrintApos(changeLineEnd);
                        PrintApos(EscCommands.CANCEL_BOLD_FONT);
                    }
                }

                // the text from the PDF or the demo receipt is printed line by line
                String restText;
                if (IsDemo)
                {
                    restText = demoText;
                } else {
                    restText = htmlText;
                }

                // index_firma and index_adresa are loop-pass numbers whose line is replaced by
                // Firma and Adresa; when the first test does not hold and the text contains
                // "UZÁVIERKA", the replacements move to the third and fourth passes.
                if(restText.contains(""))
                {
                    index_firma = 2;
                    index_adresa = 3;
                } else if (restText.contains("UZÁVIERKA"))
                {
                    index_firma = 3;
                    index_adresa = 4;
                }



                // Each pass takes the text up to and including the next '\n' and tests the
                // branches in order, and the first match wins. lineNumber counts passes, not
                // source lines, so a branch that swallows extra lines still counts once. Branches
                // that consume extra lines leave restText and lineSeparatorIndex pointing at the
                // last line they printed, so the common advance at the end of the pass removes it.
                while (!restText.isEmpty()) {
                    lineNumber= lineNumber +1;
                    int lineSeparatorIndex = restText.indexOf('\n');

                    if (lineSeparatorIndex >= 0) {
                        String firstLine = restText.substring(0, lineSeparatorIndex+1);
                        // Firma and Adresa replace the whole line only when they are non-empty;
                        // otherwise the PDF's own line stays.
                        if(lineNumber  == index_firma) {
                            if(Firma != null && !Firma.isEmpty()) {
                                firstLine = Firma+"\n";
                            }
                        } else if (lineNumber == index_adresa) {
                            if(Adresa != null && !Adresa.isEmpty()) {
                                firstLine = Adresa +"\n";
                            }
                        }

                        if (firstLine.contains("")) {

                            EscHelper.printHorizontalLine(out, printWidth);
                            PrintApos(changeLine);
                            PrintApos(firstLine.getBytes("CP852"));
                            PrintApos(changeLineEnd);
                        } else if (firstLine.contains(""))
                        {
                            PrintApos(EscCommands.SET_BOLD_FONT);
                            PrintApos(EscCommands.SET_LINE_SPACE_24);
                            PrintApos(changeLine);
                            PrintApos(firstLine.getBytes("CP852"));
                            PrintApos(EscCommands.SET_LINE_SPACE_30);
                            EscHelper.printHorizontalLine(out, printWidth);
                            PrintApos(changeLineEnd);
                            PrintApos(EscCommands.CANCEL_BOLD_FONT);
                        }
                        else if (firstLine.contains(""))
                        {
                            PrintApos(EscCommands.SET_BOLD_FONT);
                            PrintApos(EscCommands.SET_LINE_SPACE_24);
                            PrintApos(changeLine);
                            PrintApos(firstLine.getBytes("CP852"));
                            PrintApos(EscCommands.SET_LINE_SPACE_30);
                            EscHelper.printHorizontalLine(out, printWidth);
                            PrintApos(changeLineEnd);
                            PrintApos(EscCommands.CANCEL_BOLD_FONT);
                        }
                        else if (!htmlText.contains("") && htmlText.contains("") && firstLine.contains("")) {

                            PrintApos(firstLine.getBytes("CP852"));
                            zbytokText = restText.substring(lineSeparatorIndex+1);
                            int lineSeparatorInd= zbytokText.indexOf('\n') + 1;
                            String Line = zbytokText.substring(0,lineSeparatorInd);
                            PrintApos(Line.getBytes("CP852"));
                            restText = zbytokText.substring(lineSeparatorInd);
                            lineSeparatorIndex = restText.indexOf('\n');
                            Line = restText.substring(0,lineSeparatorIndex + 1);
                            PrintApos(Line.getBytes("CP852"));
                            EscHelper.printHorizontalLine(out, printWidth);
                        }
                        else if (!htmlText.contains("") && htmlText.contains("") && firstLine.contains(""))
                        {
                            PrintApos(firstLine.getBytes("CP852"));
                            restText = restText.substring(lineSeparatorIndex+1);
                            lineSeparatorIndex = restText.indexOf('\n');
                            String Line = restText.substring(0,lineSeparatorIndex + 1);
                            PrintApos(Line.getBytes("CP852"));
                            EscHelper.printHorizontalLine(out, printWidth);
                        }
                        else if (!htmlText.contains("") && htmlText.contains("SPOLU") && firstLine.contains(""))
                        {
                            PrintApos(firstLine.getBytes("CP852"));
                            restText = restText.substring(lineSeparatorIndex+1);
                            lineSeparatorIndex = restText.indexOf('\n');
                            String Line = restText.substring(0,lineSeparatorIndex + 1);
                            PrintApos(Line.getBytes("CP852"));
                            EscHelper.printHorizontalLine(out, printWidth);
                        }
                        else if ((htmlText.contains("") || htmlText.contains("")) && firstLine.contains("Údaje od:"))
                        {
                            int x = firstLine.indexOf("Údaje do");
                            if (x > 0) {
                                String first = firstLine.substring(0,x);
                                String second = firstLine.substring(x,firstLine.length() -1);
                                PrintApos((first + "\n").getBytes("CP852"));
                                PrintApos((second + "\n").getBytes("CP852"));
                            }
                            else {
                                PrintApos(firstLine.getBytes("CP852"));
                            }
                            EscHelper.printHorizontalLine(out, printWidth);
                        }
                        else if ((htmlText.contains("") || htmlText.contains("")) && firstLine.contains("Stav hotovosti:"))
                        {
                            PrintApos(firstLine.getBytes("CP852"));
                            EscHelper.printHorizontalLine(out, printWidth);
                        }
                        else if ((htmlText.contains("") || htmlText.contains("")) && firstLine.contains("Rozpis platidiel Celkom"))
                        {
                            EscHelper.printHorizontalLine(out, printWidth);
                            PrintApos(firstLine.getBytes("CP852"));
                        }
                        else if ((htmlText.contains("") || htmlText.contains("")) && firstLine.contains("Pokladničné doklady"))
                        {
                            // The code page command is sent again before these section headings,
                            // then a rule and the heading itself.
                            PrintApos(EscCommands.SET_CODE_PAGE_PC852);
                            EscHelper.printHorizontalLine(out, printWidth);
                            PrintApos(firstLine.getBytes("CP852"));
                        }
                        else if ((htmlText.contains("") || htmlText.contains("")) && firstLine.contains("Záporné položky"))
                        {
                            PrintApos(EscCommands.SET_CODE_PAGE_PC852);
                            EscHelper.printHorizontalLine(out, printWidth);
                            PrintApos(firstLine.getBytes("CP852"));
                        }
                        else if ((htmlText.contains("") || htmlText.contains("")) && firstLine.contains("") && firstLine.contains(""))
                        {
                            // Splits the line at the position of the searched text, printing the
                            // part before it and the rest, without its trailing newline, as two
                            // lines.
                            int x = firstLine.indexOf("");
                            String first = firstLine.substring(0,x);
                            String second = firstLine.substring(x,firstLine.length() -1);
                            PrintApos((first + "\n").getBytes("CP852"));
                            PrintApos((second + "\n").getBytes("CP852"));
                        } else if (!htmlText.contains("") && htmlText.contains("VKLAD Č.") && firstLine.contains(""))
                        {
                            PrintApos(firstLine.getBytes("CP852"));
                            restText = restText.substring(lineSeparatorIndex+1);
                            lineSeparatorIndex = restText.indexOf('\n');
                            String Line = restText.substring(0,lineSeparatorIndex +1);
                            PrintApos(Line.getBytes("CP852"));
                            EscHelper.printHorizontalLine(out, printWidth);
                        } else if (firstLine.contains("Dátum a čas vystavenia"))
                        {
                            PrintApos(firstLine.getBytes("CP852"));
                            EscHelper.printHorizontalLine(out, printWidth);
                        } else if (firstLine.contains("SPOLU")) {
                            parseSumupTotal(firstLine);

                            if(addEur==true)
                            {
                                EscHelper.printHorizontalLine(out, printWidth);
                                addEur=false;
                            } else
                            {

                                PrintApos("\r\n".getBytes("CP852"));
                            }
                            // The first five characters go out bold and the rest through
                            // EscHelper.writeWithEur; "SPOLU: 40,00 €\n" prints a bold "SPOLU"
                            // followed by ": 40,00 €\n".
                            String first = firstLine.substring(0,5);
                            String second = firstLine.substring(5);
                            PrintApos(EscCommands.SET_BOLD_FONT);
                            PrintApos(first.getBytes("CP852"));
                            PrintApos(EscCommands.CANCEL_BOLD_FONT);
                            EscHelper.writeWithEur(out, second);
                        }
                        else if (firstLine.contains("")) {
                            PrintApos(firstLine.getBytes("CP852"));
                            zaMFZ = true;
                        } else if (!firstLine.equals("\n")) {
                            if (zaMFZ) {
                                PrintApos(firstLine.getBytes("CP852"));
                                EscHelper.printHorizontalLine(out, printWidth);
                                zaMFZ = false;
                            } else {
                                EscHelper.writeWithEur(out, firstLine);
                            }
                        }

                        restText = restText.substring(lineSeparatorIndex + 1);
                    } else {
                        out.write(EscCommands.SET_CODE_PAGE_PC852);

                        EscHelper.writeWithEur(out, restText + "\r\n");
                        break;
                    }
                }

                // Closing rule under the body; the footer and the final feed follow.
                EscHelper.printHorizontalLine(out, printWidth);
                out.write("\r\n".getBytes("CP852"));

                Bitmap imagePrint = null;
                if(!allImages.isEmpty())
                {
                    imagePrint = allImages.get(allImages.size()-1);
                }

                if(imagePrint != null)
                {
                    ImageHelper.getPixelsSlow(Bitmap.createScaledBitmap(imagePrint, 32, 25 , true));
                }
                // split drops trailing empty strings, so a footer "a\nb\n" prints two lines, each
                // ended with CRLF.
                if(zapatiText.length()>0) {
                    PrintApos(changeLine);

                    if (zapatiText.contains("\n")) {
                        String[] textZapati = zapatiText.split("\n");
                        PrintApos(changeLine);
                        for (String zapati : textZapati) {
                            PrintApos(zapati.getBytes("CP852"));
                            PrintApos("\r\n".getBytes("CP852"));
                        }
                    } else {
                        PrintApos(changeLine);
                        PrintApos(zapatiText.getBytes("CP852"));
                        PrintApos("\r\n".getBytes("CP852"));

                    }
                    PrintApos(changeLineEnd);
                    PrintApos("\r\n".getBytes("CP852"));
                }
                PrintApos("".getBytes("CP852"));

                // handleSumUp reads SumupTotalAmount, which holds the amount from the last SPOLU
                // line parsed, so this has to come after the body loop.
                if(IsSumup)
                {
                    handleSumUp(true);
                }
                // The worker thread pauses for two seconds before the final feed; an interrupt is
                // only printed and the remaining bytes are still written.
                try {
                    TimeUnit.SECONDS.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                PrintApos("\r\n\r\n".getBytes("CP852"));
                // For the "eighty" width two more line breaks are fed after the common ones.
                if(printWidth.equals("eighty"))
                {
                    PrintApos("\r\n".getBytes("CP852"));
                    PrintApos("\r\n".getBytes("CP852"));
                    PrintApos(new byte[]{});
                }

                return null;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Every write of this task goes through out, so bytes reach whatever stream out holds at
         * the moment of the call.
         */
        private void PrintApos(byte[] code) throws IOException {
            out.write(code);
        }
    }

    /**
     * A thread that opens or reuses the RFCOMM connection, writes the receipt as an ESC byte
     * stream through out, and posts the job outcome to mHandler. It reads the outer fields that
     * printBluetooth sets just before starting it.
     */
    private class ConnectAndWriteBluetooth extends Thread {

        private BluetoothDevice mBluetoothDevice;
        private ParcelFileDescriptor document;
        private PrintJob printJob;
        private boolean discoveryFinished = false;
        private boolean successfullyConnected;
        private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    discoveryFinished = true;
                }
            }
        };

        /**
         * zapatiText goes into the outer field, the only place the Bluetooth path sets it.
         */
        public ConnectAndWriteBluetooth(PrintJob printJob, BluetoothDevice mBluetoothDevice, ParcelFileDescriptor document, String zapatiText) {
            PrintTask.this.zapatiText = zapatiText;
            this.printJob = printJob;
            this.mBluetoothDevice = mBluetoothDevice;
            this.document = document;

            // Starts true so that an already open connection, which skips the connect block in
            // run, counts as connected.
            successfullyConnected = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        }

        @Override
        public void run() {
            // A new connection is only set up when none is open; any previous stream and socket
            // are closed first so their resources are released before a new socket is made.
            if(!bluetoothConnected) {
                try {
                    cancelSocket();

                    // The device's first advertised UUID is used; a null or empty list falls back
                    // to UUID_SPP.
                    ParcelUuid[] driveruuids = mBluetoothDevice.getUuids();

                    if(driveruuids == null) {
                        mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(UUID_SPP);
                    } else if(driveruuids.length > 0) {
                        mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(driveruuids[0].getUuid());
                    } else {
                        mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(UUID_SPP);
                    }

                    // Discovery is cancelled before connect because an ongoing discovery slows
                    // connection setup; connect blocks until the link is up or throws.
                    mBluetoothAdapter.cancelDiscovery();

                    mBluetoothSocket.connect();

                    // From here on out points at the socket, so printDocument and later jobs write
                    // to the printer over Bluetooth.
                    out = mBluetoothSocket.getOutputStream();
                    bluetoothConnected = true;
                    successfullyConnected = true;
                } catch (IOException e) {
                    Log.e(TAG, "Socket's create() method failed", e);
                    successfullyConnected = false;
                }
            }

            // For real PDF jobs, success completes the PrintJob and any failure cancels it, both
            // on the handler's thread; demo and slip runs have no job to report, so the socket is
            // closed instead. After a successful real job the socket stays open and
            // bluetoothConnected stays true for the next job.
            if(successfullyConnected) {
                if (printDocument()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(!IsDemo && SumupSlip == null) {
                                printJob.complete();
                            } else {
                                cancelSocket();
                            }
                        }
                                });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(!IsDemo && SumupSlip == null) {
                                printJob.cancel();
                            } else {
                                cancelSocket();
                            }
                        }
                    });
                }
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!IsDemo && SumupSlip == null) {
                            printJob.cancel();
                        } else {
                            cancelSocket();
                        }
                    }
                });
            }
        }

        /**
         * Same extraction and layout as PrintReceiptApos, but it writes straight to out and
         * returns false when reading the PDF or writing fails. Unlike that task it prints the logo
         * pixels, ends the receipt right after a slip, and sends the drawer command last.
         */
        private boolean printDocument() {
            String zbytokText="";
            String allText = "";
            List<Bitmap> allImages = new ArrayList<>();
            try {
                if(!IsDemo) {
                    if (SumupSlip == null) {
                        FileInputStream inputStream = new FileInputStream(document.getFileDescriptor());
                        PdfReader reader = new PdfReader(inputStream);

                        for (int i = 0; i < reader.getXrefSize(); i++) {
                            PdfObject object = reader.getPdfObject(i);

                            if (object == null || !object.isStream()) {
                                continue;
                            }

                            PdfStream stream = (PdfStream) object;
                            PdfObject pdfsubtype = stream.get(PdfName.SUBTYPE);
                            if (allText.contains("") || allText.contains("")) {
                                continue;
                            }

                            if (pdfsubtype != null && pdfsubtype.toString().equals(PdfName.IMAGE.toString())) {

                                byte[] imgBytes = null;
                                imgBytes = PdfReader.getStreamBytesRaw((PRStream) stream);

                                if (imgBytes != null && imgBytes.length > 0) {
                                    Bitmap imgBmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                                    if (imgBmp != null) {
                                        allImages.add(getResizedBitmap(imgBmp, 150, 150));
                                    }
                                }
                            }
                        }

                        int pageCount = reader.getNumberOfPages();

                        for (int i = 1; i <= pageCount; i++) {
                            String currentText = PdfTextExtractor.getTextFromPage(reader, i);
                            allText += currentText;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            try {
                if(Build.MANUFACTURER.equals("alps"))
                {
                    out.write(EscCommands.STANDARD_MODE);
                    out.write(EscCommands.ZERO_SPACING);
                }
                out.write(EscCommands.SET_CODE_PAGE_PC852);

                byte[] changeLine = {};
                byte[] changeLineEnd = {};
                int lineNumber = 0;
                int index_firma = 1;
                int index_adresa = 2;
                boolean addEur = true;
                boolean zaMFZ = false;

                String htmlText = allText.replace('\u00A0', ' ');

                // The logo is scaled to 150×150, turned into a row-by-column pixel grid and
                // written by ImageHelper.printImage.
                if (PrintLogo(logoPath) != null) {
                    out.write(changeLine);
                    Bitmap imgPrint = PrintLogo(logoPath);
                    imgPrint = getResizedBitmap(imgPrint, 150, 150);
                    int[][] pixels = ImageHelper.getPixelsSlow(imgPrint);
                    ImageHelper.printImage(out, pixels);
                }

                // The first embedded image goes at the top at 200×200, as on the Apos path.
                Bitmap imageFooter = null;
                if(!allImages.isEmpty()) {
                    imageFooter = allImages.get(0);
                }

                out.write(changeLine);
                if (imageFooter != null) {

                    int[][] pixels = ImageHelper.getPixelsSlow(Bitmap.createScaledBitmap(imageFooter, 200, 200, true));
                    ImageHelper.printImage(out, pixels);
                }
                out.write(changeLineEnd);
                out.write("\r\n".getBytes("CP852"));

                // Only the slip text follows the top image; returning true skips the body, footer,
                // intent, feed and drawer command.
                if(SumupSlip != null)
                {
                    out.write(SumupSlip.getBytes("CP852"));
                    return true;
                }

                // Same header rule as the Apos path: a first newline at position 0 leaves the text
                // untouched.
                if (!htmlText.isEmpty()) {
                    int lineSeparatorIndex = htmlText.indexOf('\n');

                    if (lineSeparatorIndex > 0) {
                        String firstLine = htmlText.substring(0, lineSeparatorIndex + 1);
                        htmlText = htmlText.substring(lineSeparatorIndex + 1);
                        out.write(EscCommands.SET_BOLD_FONT);
                        out.write(EscCommands.SET_LINE_SPACE_24);
                        out.write(changeLine);
                        out.write(firstLine.getBytes("CP852"));
                        out.write(EscCommands.SET_LINE_SPACE_30);
                        EscHelper.printHorizontalLine(out, printWidth);
                        out.write(changeLineEnd);
                        out.write(EscCommands.CANCEL_BOLD_FONT);
                    }
                }

                // the text from the PDF or the demo receipt is printed line by line
                String restText;
                if (IsDemo) {
                    restText = demoText;
                } else {
                    restText = htmlText;
                }

                // Same Firma and Adresa positions as on the Apos path, chosen from the text about
                // to be printed.
                if (restText.contains("")) {
                    index_firma = 2;
                    index_adresa = 3;
                } else if (restText.contains("UZÁVIERKA")) {
                    index_firma = 3;
                    index_adresa = 4;
                }

                while (!restText.isEmpty()) {
                    lineNumber = lineNumber + 1;
                    int lineSeparatorIndex = restText.indexOf('\n');

                    if (lineSeparatorIndex >= 0) {
                        String firstLine = restText.substring(0, lineSeparatorIndex + 1);
                        // lineNumber counts loop passes, so branches that swallow extra lines
                        // shift which later line a pass number refers to.
                        if (lineNumber == index_firma) {
                            if (Firma != null && !Firma.isEmpty()) {
                                firstLine = Firma + "\n";
                            }
                        } else if (lineNumber == index_adresa) {
                            if (Adresa != null && !Adresa.isEmpty()) {
                                firstLine = Adresa + "\n";
                            }
                        }

                        if (firstLine.contains("")) {

                            EscHelper.printHorizontalLine(out, printWidth);
                            out.write(changeLine);
                            out.write(firstLine.getBytes("CP852"));
                            out.write(changeLineEnd);

                        } else if (firstLine.contains("")) {
                            out.write(EscCommands.SET_BOLD_FONT);
                            out.write(EscCommands.SET_LINE_SPACE_24);
                            out.write(changeLine);
                            out.write(firstLine.getBytes("CP852"));
                            out.write(EscCommands.SET_LINE_SPACE_30);
                            EscHelper.printHorizontalLine(out, printWidth);
                            out.write(changeLineEnd);
                            out.write(EscCommands.CANCEL_BOLD_FONT);
                        } else if (firstLine.contains("")) {
                            out.write(EscCommands.SET_BOLD_FONT);
                            out.write(EscCommands.SET_LINE_SPACE_24);
                            out.write(changeLine);
                            out.write(firstLine.getBytes("CP852"));
                            out.write(EscCommands.SET_LINE_SPACE_30);
                            EscHelper.printHorizontalLine(out, printWidth);
                            out.write(changeLineEnd);
                            out.write(EscCommands.CANCEL_BOLD_FONT);
                        } else if (!htmlText.contains("") && htmlText.contains("") && firstLine.contains("")) {

                            // Prints this line and two more, then a rule; restText ends up
                            // starting at the third line so the advance at the bottom removes it.
                            out.write(firstLine.getBytes("CP852"));
                            zbytokText = restText.substring(lineSeparatorIndex + 1);
                            int lineSeparatorInd = zbytokText.indexOf('\n') + 1;
                            String Line = zbytokText.substring(0, lineSeparatorInd);
                            out.write(Line.getBytes("CP852"));
                            restText = zbytokText.substring(lineSeparatorInd);
                            lineSeparatorIndex = restText.indexOf('\n');
                            Line = restText.substring(0, lineSeparatorIndex + 1);
                            out.write(Line.getBytes("CP852"));
                            EscHelper.printHorizontalLine(out, printWidth);
                        } else if (!htmlText.contains("") && htmlText.contains("") && firstLine.contains("")) {
                            out.write(firstLine.getBytes("CP852"));
                            restText = restText.substring(lineSeparatorIndex + 1);
                            lineSeparatorIndex = restText.indexOf('\n');
                            String Line = restText.substring(0, lineSeparatorIndex + 1);
                            out.write(Line.getBytes("CP852"));
                            EscHelper.printHorizontalLine(out, printWidth);
                        } else if (!htmlText.contains("") && htmlText.contains("SPOLU") && firstLine.contains("")) {
                            out.write(firstLine.getBytes("CP852"));
                            restText = restText.substring(lineSeparatorIndex + 1);
                            lineSeparatorIndex = restText.indexOf('\n');
                            String Line = restText.substring(0, lineSeparatorIndex + 1);
                            out.write(Line.getBytes("CP852"));
                            EscHelper.printHorizontalLine(out, printWidth);
                        } else if ((htmlText.contains("") || htmlText.contains("")) && firstLine.contains("Údaje od:")) {
                            int x = firstLine.indexOf("Údaje do");
                            if (x > 0) {
                                String first = firstLine.substring(0, x);
                                String second = firstLine.substring(x, firstLine.length() - 1);
                                out.write((first + "\n").getBytes("CP852"));
                                out.write((second + "\n").getBytes("CP852"));
                            } else {
                                out.write(firstLine.getBytes("CP852"));
                            }
                            EscHelper.printHorizontalLine(out, printWidth);
                        } else if ((htmlText.contains("") || htmlText.contains("")) && firstLine.contains("Stav hotovosti:")) {
                            out.write(firstLine.getBytes("CP852"));
                            EscHelper.printHorizontalLine(out, printWidth);
                        } else if ((htmlText.contains("") || htmlText.contains("")) && firstLine.contains("Rozpis platidiel Celkom")) {
                            EscHelper.printHorizontalLine(out, printWidth);
                            out.write(firstLine.getBytes("CP852"));
                        } else if ((htmlText.contains("") || htmlText.contains("")) && firstLine.contains("Pokladničné doklady")) {
                            out.write(EscCommands.SET_CODE_PAGE_PC852);
                            EscHelper.printHorizontalLine(out, printWidth);
                            out.write(firstLine.getBytes("CP852"));
                        } else if ((htmlText.contains("") || htmlText.contains("")) && firstLine.contains("Záporné položky")) {
                            out.write(EscCommands.SET_CODE_PAGE_PC852);
                            EscHelper.printHorizontalLine(out, printWidth);
                            out.write(firstLine.getBytes("CP852"));
                        } else if ((htmlText.contains("") || htmlText.contains("")) && firstLine.contains("") && firstLine.contains("")) {
                            int x = firstLine.indexOf("");
                            String first = firstLine.substring(0, x);
                            String second = firstLine.substring(x, firstLine.length() - 1);
                            out.write((first + "\n").getBytes("CP852"));
                            out.write((second + "\n").getBytes("CP852"));
                        } else if (!htmlText.contains("") && htmlText.contains("VKLAD Č.") && firstLine.contains("")) {
                            out.write(firstLine.getBytes("CP852"));
                            restText = restText.substring(lineSeparatorIndex + 1);
                            lineSeparatorIndex = restText.indexOf('\n');
                            String Line = restText.substring(0, lineSeparatorIndex + 1);
                            out.write(Line.getBytes("CP852"));
                            EscHelper.printHorizontalLine(out, printWidth);
                        } else if (firstLine.contains("Dátum a čas vystavenia")) {
                            out.write(firstLine.getBytes("CP852"));
                            EscHelper.printHorizontalLine(out, printWidth);
                        } else if (firstLine.contains("SPOLU")) {
                            // The total line is parsed before printing, so after the loop
                            // SumupTotalAmount holds the last total printed.
                            parseSumupTotal(firstLine);
                            if (addEur == true) {
                                EscHelper.printHorizontalLine(out, printWidth);
                                addEur = false;
                            } else {

                                out.write("\r\n".getBytes("CP852"));
                            }

                            String first = firstLine.substring(0, 5);
                            String second = firstLine.substring(5);
                            out.write(EscCommands.SET_BOLD_FONT);

                            out.write(first.getBytes("CP852"));
                            out.write(EscCommands.CANCEL_BOLD_FONT);

                            EscHelper.writeWithEur(out, second);

                        } else if (firstLine.contains("")) {
                            out.write(firstLine.getBytes("CP852"));
                            zaMFZ = true;
                        } else if (!firstLine.equals("\n")) {
                            if (zaMFZ) {
                                out.write(firstLine.getBytes("CP852"));
                                EscHelper.printHorizontalLine(out, printWidth);
                                zaMFZ = false;
                            } else {
                                EscHelper.writeWithEur(out, firstLine);
                            }
                        }
                        restText = restText.substring(lineSeparatorIndex + 1);
                    } else {
                        // Trailing text without a newline is printed with CRLF and ends the loop.
                        out.write(EscCommands.SET_CODE_PAGE_PC852);
                        EscHelper.writeWithEur(out, restText + "\r\n");

                        break;

                    }
                }

                EscHelper.printHorizontalLine(out, printWidth);
                out.write("\r\n".getBytes("CP852"));
                // The footer here sends the code page command again before its text.
                if(zapatiText.length()>0) {
                    out.write(EscCommands.SET_CODE_PAGE_PC852);
                    out.write(changeLine);
                    if (zapatiText.contains("\n")) {
                        String[] textZapati = zapatiText.split("\n");
                        out.write(changeLine);
                        for (String zapati : textZapati) {
                            out.write(zapati.getBytes("CP852"));
                            out.write("\r\n".getBytes("CP852"));
                        }
                    } else {
                        out.write(changeLine);
                        out.write(zapatiText.getBytes("CP852"));
                        out.write("\r\n".getBytes("CP852"));
                    }
                    out.write(changeLineEnd);
                    out.write("\r\n".getBytes("CP852"));
                }
                out.write("".getBytes("CP852"));
                // The intent starts before the pause and the final feed.
                if (IsSumup) {
                    handleSumUp(true);
                }

                try {
                    TimeUnit.SECONDS.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                out.write("\r\n\r\n".getBytes("CP852"));
                if (printWidth.equals("eighty")) {
                    out.write("\r\n".getBytes("CP852"));
                    out.write("\r\n".getBytes("CP852"));
                    byte[] feed = {};
                    out.write(feed);
                }
                // The drawer command is the last thing written, after the feed, and only this
                // Bluetooth path sends it.
                out.write(EscCommands.OPEN_DRAWER);

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * getDefaultAdapter returns null on devices without Bluetooth. Closing here makes the next
     * Bluetooth job open a fresh connection.
     */
    public void initBluetooth() {
        Log.d(TAG, "initBluetooth()...");

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        cancelSocket();
    }

    /**
     * Stores the job settings, then goes ahead only when the address matches a bonded device. An
     * empty address or an unpaired device cancels a real PDF job at once, and demo or slip runs
     * then print nothing. Success and failure of the printout itself are reported later by the
     * thread.
     */
    public void printBluetooth(
            final PrintJob printJob,
            String bluetoothDeviceStr  ,
            String printWidth,
            String zapatiText,
            String logoPath,
            Boolean isDemo,
            Boolean isSumup,
            String Firma,
            String Adresa,
            String SumupSlip) {
        this.logoPath = logoPath;

        Log.d(TAG, "printBluetooth()...");
        this.printWidth = printWidth;
        this.IsDemo = isDemo;
        this.IsSumup = isSumup;
        this.SumupSlip = SumupSlip;
        this.Firma = Firma;
        this.Adresa = Adresa;

        // pfd stays null for demo and slip runs; printDocument only reads it when neither applies.
        ParcelFileDescriptor pfd = null;
        if(!IsDemo) {
            if(SumupSlip == null) {
                pfd = printJob.getDocument().getData();
            }
        }

        // The adapter is looked up lazily in case initBluetooth was never called.
        if(!bluetoothDeviceStr.isEmpty()) {
            if(mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }

            boolean isPaired = false;
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            // The address string must equal a bonded device's address exactly, character for
            // character.
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getAddress().equals(bluetoothDeviceStr)) {
                        isPaired = true;
                        break;
                    }
                }
            }

            // If the adapter is off, the system request to turn it on is started, but this method
            // does not wait for the user's answer before continuing.
            if (mBluetoothAdapter.isEnabled() == false) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                context.startActivity(enableBtIntent);
            }

            if (isPaired == true) {
                if (bluetoothDeviceStr != null) {
                    // getRemoteDevice builds a device object for the address; the work then moves
                    // to the new thread.
                    BluetoothDevice mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(bluetoothDeviceStr);

                    if (mBluetoothDevice != null) {
                        ConnectAndWriteBluetooth task = new ConnectAndWriteBluetooth(printJob, mBluetoothDevice, pfd, zapatiText);
                        task.start();
                    }
                }
            } else if (!IsDemo && SumupSlip == null) {
                // Not paired: a real PDF job is cancelled right away.
                printJob.cancel();
            }
        } else if (!IsDemo && SumupSlip == null) {
            printJob.cancel();
        }
    }

    /**
     * Closes the stream, then the socket, and clears bluetoothConnected so the next Bluetooth job
     * reconnects. An IOException from either close is only printed and leaves the flag as it was.
     */
    public void cancelSocket() {
        try {
            if(out != null) {
                out.close();
            }

            // The socket is closed after its stream so no write is left pending on an open stream.
            if(mBluetoothSocket != null) {
                mBluetoothSocket.close();
            }

            bluetoothConnected = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Boolean IsDemo;
    private Boolean IsSumup;
    private String Firma;
    private String Adresa;
    /**
     * Sample receipt printed when IsDemo is set; its last line has no trailing newline, so the
     * line loops print it through their no-newline branch.
     */
    private String demoText = "Skúsobná tlač, s.r.o.\n" +
            "Ulica 123/4, 83106 Bratislava - mestská časť Rača\n" +
            "Predajné miesto:\n" +
            "Prenosná pokladnica\n" +
            "IČ DPH: SK1234567890\n" +
            "DKP: 99999888800000123\n" +
            "25.02.2019 18:58\n" +
            "test pos\n" +
            "1× 1,0000 € 20% 1,00 €\n" +
            "SPOLU: 40,00 €\n" +
            "Hotovosť 1,00 €\n" +
            "Iné 0,00 €\n" +
            "DPH REKAPITULÁCIA\n" +
            "SADZBA BEZ DPH DPH CELKOM\n" +
            "20% 0,83 € 0,17 € 1,00 €\n" +
            "SPOLU 0,83 € 0,17 € 1,00 €";

    private String logoPathPokusP200 = "/Download/images.png";
    private Boolean IsP2000;
    private LatticePrinter printerAclas = null;
    private Weipos weipos = null;
    /**
     * Amount from the last parsed SPOLU line; it starts empty and persists across jobs on the same
     * instance.
     */
    private String SumupTotalAmount = "";
    /**
     * When sumup is true, builds an intent whose data URI is made from SumupTotalAmount, replaces
     * its ACTION_VIEW action with the app's own action string and starts it; with false nothing
     * happens.
     */
    private void handleSumUp(boolean sumup) {
        if(sumup) {
            Intent sumUpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("" + SumupTotalAmount));
            sumUpIntent.setAction("tallerex.elio.vrpdriver.MainActivity");
            // FLAG_ACTIVITY_NEW_TASK is needed because Android requires it when starting an
            // activity from a context that is not an activity.
            sumUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(sumUpIntent);
        }
    }
    /**
     * Removes the "SPOLU: " prefix and turns decimal commas into dots, so "SPOLU: 40,00 €" gives
     * an amount starting "40.00"; a line without the colon, such as "SPOLU 0,83 €", keeps its
     * "SPOLU " text.
     */
    private void parseSumupTotal(String total) {
        SumupTotalAmount = total.replaceAll("SPOLU: ", "").replaceAll("","").replace(",",".");
    }
    private Context context;

    /**
     * Unlike the other entry methods it always fetches the document, ignores Firma, Adresa and
     * slips, and marks the job complete right after the task is queued.
     */
    public void printP2000(PrintJob printJob, String zapatiText, String logoPath, Boolean isP2000, Boolean isDemo, Boolean isSumup) {
        this.zapatiText = zapatiText;
        this.logoPath = logoPath;
        this.IsP2000 = isP2000;
        this.IsDemo = isDemo;
        this.IsSumup = isSumup;

        ParcelFileDescriptor pfd = printJob.getDocument().getData();

        PrintP2000 printP2000 = new PrintP2000();
        printP2000.execute(pfd);

        printJob.complete();
    }

    //p2000
    private class PrintP2000 extends AsyncTask<ParcelFileDescriptor, Void, Void>  {
        /**
         * Passed with each print call; its methods are empty, so printer start, finish and errors
         * are not acted on.
         */
        private PrinterListener printer_callback = new PrinterListener();
        private PosPrinter.Parameters parameters;
        /**
         * True for receipts that contain one of the listed markers or have no embedded image; such
         * receipts get no code entry and no picture in the bitmap slots.
         */
        boolean vyjimecneDoklady;

        /**
         * Dashed separator, printed as a small left-aligned text entry.
         */
        private String lineBottom = "_ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _";
        private String commandName;

        /**
         * Root of the layout sent to the printer, holding printText under the key "spos";
         * printText gathers entries from the helpers during the single run of this task instance.
         */
        private JSONObject printJson=new JSONObject();
        JSONArray printText = new JSONArray();

        private class TimerCountTools {

            private Date timestart = null;
            private Date timestop = null;
            private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            public TimerCountTools() {

            }

            public void start() {
                timestart = new Date(System.currentTimeMillis());
            }
            public void stop() {
                timestop = new Date(System.currentTimeMillis());
            }
            /**
             * Milliseconds between stop and start; start and stop must both have been called
             * first, or a NullPointerException is thrown.
             */
            public long getProcessTime() {
                return timestop.getTime() - timestart.getTime();
            }
        }


        private class PrinterListener implements OnPrinterListener{

            private final String TAG = "Print";

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onError(final int error, final String msg) {
            }

        }

        /**
         * Switches to font size 10 for one printText call, then sets size 23 and alignment 3; any
         * exception from the printer service is ignored.
         */
        public void printLine()
        {
            try {
                parameters = ServiceManager.getInstence().getPrinter().getParameters();
                parameters.setFontSize(10);
                ServiceManager.getInstence().getPrinter().setParameters(parameters);
                ServiceManager.getInstence().getPrinter().printText("");
                parameters = ServiceManager.getInstence().getPrinter().getParameters();
                parameters.setFontSize(23);
                parameters.setPrintAlign(3);
                ServiceManager.getInstence().getPrinter().setParameters(parameters);
            } catch (Exception e) {
            }
        }

        /**
         * The three entry builders differ only in size and position: this one is size "1" left,
         * getPrintObjectCenter size "2" center, getPrintObject size "2" left, all other values the
         * same strings. A JSONException is only printed and the partly filled object is still
         * returned.
         */
        private JSONObject getPrintLine(String content)
        {
            JSONObject printObject = new JSONObject();
            try {
                printObject.put("content-type", "txt");
                printObject.put("content", content);
                printObject.put("size", "1");
                printObject.put("position", "left");
                printObject.put("offset", "0");
                printObject.put("bold", "0");
                printObject.put("italic", "0");
                printObject.put("height", "-1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return printObject;
        }

        private JSONObject getPrintObjectCenter(String content)
        {
            JSONObject printObject = new JSONObject();
            try {
                printObject.put("content-type", "txt");
                printObject.put("content", content);
                printObject.put("size", "2");
                printObject.put("position", "center");
                printObject.put("offset", "0");
                printObject.put("bold", "0");
                printObject.put("italic", "0");
                printObject.put("height", "-1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return printObject;
        }

        private JSONObject getPrintObject(String content)
        {
            JSONObject printObject = new JSONObject();
            try {
                printObject.put("content-type", "txt");
                printObject.put("content", content);
                printObject.put("size", "2");
                printObject.put("position", "left");
                printObject.put("offset", "0");
                printObject.put("bold", "0");
                printObject.put("italic", "0");
                printObject.put("height", "-1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return printObject;
        }

        /**
         * Adds a centered "jpg" placeholder entry when a picture is given and a "two-dimension"
         * entry holding barcodeText at size 4, then returns a 150×150 copy of the picture. With a
         * null picture the scaling throws, the catch prints it, and null is returned after the
         * entries were added.
         */
        public Bitmap printBarcode(String barcodeText,Bitmap pic) {

            JSONObject printData  = new JSONObject();
            JSONObject printObject = new JSONObject();
            JSONArray printTx = new JSONArray();

            try {

                if(pic!=null)
                {
                    printData = new JSONObject();
                    printData.put("content-type", "jpg");
                    printData.put("position", "center");
                    printText.put(printData);
                }
                if(barcodeText !="")
                {
                    printObject = new JSONObject();
                    printObject.put("content-type", "two-dimension");
                    printObject.put("content", barcodeText);
                    printObject.put("size", 4);
                    printObject.put("position", "center");
                    printText.put(printObject);}

                return  Bitmap.createScaledBitmap(pic, 150, 150, true);

            } catch (JSONException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Converts each pixel to pure black or white by a weighted sum of its channels, each
         * scaled to 0..1, against a 0.4 threshold; alpha is not used.
         */
        public Bitmap createBlackAndWhite(Bitmap src) {
            int width = src.getWidth();
            int height = src.getHeight();
            // create output bitmap
            Bitmap bmOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // scan through all pixels
            int[] bitmap_data   = new int[width * height];
            int[]  bitmap_out   = new int[width * height];
            src.getPixels(bitmap_data, 0, width, 0, 0, width, height);
            float W, re, gr, bl;
            int count = 0;
            // Examples: white gives .2126+.2126+.0722 = 0.4974 and stays white, while light grey
            // 200,200,200 gives about 0.39 and turns black.
            for (int i : bitmap_data) {
                re = ((i>>16) & 0xff) *.2126f/255;
                gr = ((i>>8 ) & 0xff) *.2126f/255;
                bl = ((i    ) & 0xff) *.0722f/255;
                W = re + gr + bl;
                if (W>0.4) bitmap_out[count] = 0xFFFFFFFF; //white
                else bitmap_out[count] = 0xFF000000;//black
                count++;
            }
            bmOut.setPixels(bitmap_out, 0, width, 0, 0, width, height);
            return bmOut;
        }

        /**
         * Every call adds a left-aligned "jpg" placeholder entry, whatever the statement.
         */
        public Bitmap printPic(Bitmap pic,String statement)
        {
            JSONObject printData  = new JSONObject();
            try {

                printData = new JSONObject();

                printData.put("content-type", "jpg");
                printData.put("position", "left");
                printText.put(printData);

                if(statement.equals("logo"))
                {
                    Bitmap[] bitmap = new Bitmap[1];
                    bitmap[0] = pic;
                    bitmap[0] = Bitmap.createScaledBitmap(bitmap[0], 150, 150, true);

                }

                // Only this statement value returns a picture, scaled to 40×46; "logo" and "Pismo"
                // scale into a local array and the method returns null for them, as it does after
                // any exception.
                if(statement.equals(""))
                {
                    return Bitmap.createScaledBitmap(pic, 40, 46, true);
                }
                if(statement.equals("Pismo"))
                {
                     Bitmap[] bitmap = new Bitmap[1];
                     bitmap[0] = pic;
                     bitmap[0] = Bitmap.createScaledBitmap(bitmap[0], 350, 30, true);
                }

            } catch (JSONException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Builds a row-major grid, result[row][col], with one getPixel call per pixel; a 150×150
         * image takes 22,500 calls.
         */
        private int[][] getPixelsSlow(Bitmap image) {

            int[][] result = new int[image.getHeight()][image.getWidth()];

            for (int row = 0; row < image.getHeight(); row++) {
                for (int col = 0; col < image.getWidth(); col++) {
                    result[row][col] = getRGB(image, col, row);
                }
            }

            return result;
        }
        /**
         * Color.rgb sets alpha to 255, so the returned colour is the pixel made fully opaque.
         */
        private int getRGB(Bitmap bmpOriginal, int col, int row) {
            // get one pixel color
            int pixel = bmpOriginal.getPixel(col, row);
            // retrieve color of all channels
            int R = Color.red(pixel);
            int G = Color.green(pixel);
            int B = Color.blue(pixel);
            return Color.rgb(R, G, B);
        }

        /**
         * Writes the image as PNG to the fixed file "hi.txt" in the parent of the cache directory,
         * overwriting the previous one, and returns its path even when writing failed, since those
         * errors are only logged.
         */
        private String storeImage(Bitmap image) throws IOException {

            String imagePath;

            String directoryName = context.getCacheDir().getParentFile() +"/hi.txt";
            File pictureFile = new File(directoryName);

            pictureFile.getParentFile().mkdirs();
            pictureFile.createNewFile();

            try {

                FileOutputStream fos = new FileOutputStream(pictureFile);
                // PNG is lossless, so the quality value 90 has no effect; BitmapFactory later
                // reads the file by its content, not by its name.
                image.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.close();
            } catch (FileNotFoundException e) {
                Log.d(TAG, "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d(TAG, "Error accessing file: " + e.getMessage());
            }

            imagePath = pictureFile.getPath();

            return imagePath;
        }

        /**
         * Returns a File for the fixed name picture.jpg under external storage without creating
         * it; null only when the directory is missing and cannot be made.
         */
        private File getOutputMediaFile() {
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                    + "/Android/data//Files");

            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    return null;
                }
            }

            // Create a media file name
            File mediaFile;
            String mImageName="picture"+".jpg";
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
            return mediaFile;
        }

        /**
         * Builds the whole receipt as one JSON layout plus a two-slot bitmap array and sends both
         * in a single print call. Nothing happens when the descriptor is null, and every exception
         * is only printed.
         */
        @Override
        protected Void doInBackground(ParcelFileDescriptor... params){
            ParcelFileDescriptor pfd = params[0];

            if(pfd != null) {
                InputStream is = new FileInputStream(pfd.getFileDescriptor());
                try {
                    PdfReader reader = new PdfReader(is);
                    List<Bitmap> allImages = new ArrayList<>();
                    String allText = "";

                    // Text is read before images so the image loop can test the complete text.
                    for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                        String currentText = PdfTextExtractor.getTextFromPage(reader, i);
                        allText += currentText;
                    }
                    // Same object-number walk as the other paths, keeping streams whose Subtype is
                    // Image and scaling each to 150×150.
                    for (int i = 0; i < reader.getXrefSize(); i++) {
                        PdfObject object = reader.getPdfObject(i);

                        if (object == null || !object.isStream()) {
                            continue;
                        }

                        PdfStream stream = (PdfStream) object;
                        PdfObject pdfsubtype = stream.get(PdfName.SUBTYPE);
                        if (allText.contains("") && !allText.contains("")) {
                            continue;
                        }
                        if (pdfsubtype != null && pdfsubtype.toString().equals(PdfName.IMAGE.toString())) {

                            byte[] imgBytes = null;

                            imgBytes = PdfReader.getStreamBytesRaw((PRStream) stream);

                            Bitmap imgBmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);

                            allImages.add(getResizedBitmap(imgBmp, 150, 150));

                        }
                    }
                    // The last image is shrunk to 15×10 and put back in its slot; getResizedBitmap
                    // recycles the 150×150 original, which is no longer referenced. Below, only
                    // whether the list is empty matters.
                    Bitmap miniatura = null;
                    if (allImages.size() > 0) {
                        miniatura = allImages.get(allImages.size() - 1);
                        miniatura = getResizedBitmap(miniatura, 15, 10);
                        allImages.set(allImages.size() - 1, miniatura);
                    }

                    // Everything after this works from allText and decoded bitmaps, so the reader,
                    // the stream and the descriptor can be closed here.
                    reader.close();
                    is.close();
                    pfd.close();

                    // The printer service is initialised with the context before any getPrinter
                    // call, and the font is set for all text entries.
                    ServiceManager.getInstence().init(context);


                    ServiceManager.getInstence().getPrinter().setPrintFont("DroidSansMono.ttf");

                    // The built-in drawable is stored as a file and decoded back as nahlad further
                    // down.
                    String path = storeImage(BitmapFactory.decodeResource(context.getResources(),R.drawable.mfznak)) ;

                    // Spellings with and without the diacritics ("cas"/"čas", "C."/"Č.") are both
                    // tested.
                    if(allText.contains("Dátum a cas vystavenia") ||
                            allText.contains("") ||
                            allText.contains("VKLAD C.")||
                            allText.contains("") ||
                            allText.contains("") ||
                            allText.contains("Dátum a čas vystavenia") ||
                            allText.contains("") ||
                            allText.contains("VKLAD Č."))
                    {
                        vyjimecneDoklady = true;
                    }
                    else {
                        vyjimecneDoklady = false;
                    }

                    if (!(allImages.size() > 0)) {
                        vyjimecneDoklady = true;
                    }

                    // bitmaps[0] takes the logo when one decodes; the stored picture then goes
                    // into slot 1, otherwise into slot 0.
                    boolean logoFound = false;
                    Bitmap[] bitmaps = new Bitmap[2];
                    if (PrintLogo(logoPath) != null) {
                        ServiceManager.getInstence().getPrinter().cleanCache();
                        Bitmap imgPrint = PrintLogo(logoPath);


                        // Exceptional receipts only get the logo placeholder; others also get a
                        // code entry holding the text after a marker up to the next newline.
                        if(vyjimecneDoklady ){
                            bitmaps[0] = printBarcode("", imgPrint);
                            logoFound = true;
                        }
                        else
                        {
                            int barcodeEnd = allText.substring(allText.indexOf("") + 7).indexOf('\n');
                            bitmaps[0] = printBarcode(allText.substring(allText.indexOf("") + 7, barcodeEnd + 7 + allText.indexOf("")), imgPrint);
                            logoFound = true;
                        }
                    }

                    // Ordinary receipts get a second code entry from a 32-character slice starting
                    // eight characters after the marker, (barcodeIndex + 8 + 32) - (barcodeIndex +
                    // 8) = 32. With a null picture, printBarcode returns null, which is ignored
                    // here.
                    if(vyjimecneDoklady == false)
                    {
                            ServiceManager.getInstence().getPrinter().cleanCache();
                            allText.substring(allText.indexOf("") + 7);
                            int barcodeIndex = allText.indexOf("");
                            printBarcode(allText.substring(barcodeIndex + 1 + 7, barcodeIndex + 8 + 32), null);
                    }

                    String htmlText;
                    // The first line becomes a size-2 left entry, followed by a rule when the text
                    // contains one of the listed markers; without any newline the whole text goes
                    // to the loop.
                    if (!allText.isEmpty()) {
                        int lineSeparatorIndex = allText.indexOf('\n');
                        if (lineSeparatorIndex >= 0) {
                            String firstLine = allText.substring(0, lineSeparatorIndex+1);
                            htmlText = allText.substring(lineSeparatorIndex + 1);
                            printText.put(getPrintObject(firstLine));

                            if (allText.contains("") || allText.contains("")||allText.contains("")||allText.contains("VKLAD C.") ||allText.contains("") || allText.contains("") || allText.contains("") ||allText.contains("VKLAD Č."))
                            {
                                printText.put(getPrintLine(lineBottom));
                            }
                        } else {
                            htmlText = allText;
                        }
                    } else {
                        htmlText = allText;
                    }

                    boolean addEur=true;
                    boolean zaMFZ=false;

                    // Same branch order as the byte-stream paths, but each branch appends JSON
                    // entries instead of writing bytes; branches that consume extra lines leave
                    // lineSeparatorIndex at the last one so the advance at the bottom removes it.
                    while (!htmlText.isEmpty()) {
                        int lineSeparatorIndex = htmlText.indexOf('\n');

                        if (lineSeparatorIndex >= 0) {

                            String firstLine = htmlText.substring(0, lineSeparatorIndex+1);


                            if(firstLine.contains("")) {
                                printText.put(getPrintLine(lineBottom));
                                printText.put(getPrintObjectCenter(firstLine));
                            } else if (firstLine.contains(""))
                            {
                                printText.put(getPrintObject(firstLine));
                                printText.put(getPrintLine(lineBottom));
                            }else if (firstLine.contains(""))
                            {
                                printText.put(getPrintObject(firstLine));
                                printText.put(getPrintLine(lineBottom));
                            }
                            else if (firstLine.contains("SPOLU"))
                            {
                                // The total is parsed here; the first SPOLU line gets a rule
                                // before it, and the line is added whole because first and second
                                // are joined back together.
                                parseSumupTotal(firstLine);
                                if(addEur==true)
                                {
                                    printText.put(getPrintLine(lineBottom));
                                    addEur=false;
                                }
                                String first = firstLine.substring(0,5);
                                String second = firstLine.substring(5);
                                printText.put(getPrintObject(first + second));
                            }
                            else if(!allText.contains("") && allText.contains("") && firstLine.contains("")){

                                // Adds this line, the next one as a small entry and the one after
                                // at size 2, then a rule; if no newline follows, index_pred
                                // becomes 0 and the middle entry is empty.
                                printText.put(getPrintObject(firstLine));
                                String zbytokText = htmlText.substring(lineSeparatorIndex+1);
                                int index_pred;
                                index_pred = zbytokText.indexOf('\n') + 1;
                                String Line = zbytokText.substring(0,index_pred);
                                printText.put(getPrintLine(Line));
                                htmlText = zbytokText.substring(index_pred);
                                lineSeparatorIndex = htmlText.indexOf('\n');
                                Line = htmlText.substring(0,lineSeparatorIndex + 1);
                                printText.put(getPrintObject(Line));
                                printText.put(getPrintLine(lineBottom));
                            }

                            else if(!allText.contains("") && (allText.contains("") || allText.contains("")) && firstLine.contains("")){

                                printText.put(getPrintObject(firstLine));
                                htmlText = htmlText.substring(lineSeparatorIndex+1);
                                lineSeparatorIndex = htmlText.indexOf('\n');
                                htmlText.substring(0,lineSeparatorIndex + 1);
                                printText.put(getPrintLine(lineBottom));
                            }
                            else if((allText.contains("") || allText.contains("")) && firstLine.contains("Údaje od:"))
                            {
                                int x = firstLine.indexOf("Údaje do");
                                if(x > 0)
                                {
                                    String first = firstLine.substring(0,x);
                                    String second = firstLine.substring(x,firstLine.length() -1);
                                    printText.put(getPrintObject(first + "\n"));
                                    printText.put(getPrintObject(second + "\n"));
                                }
                                else {
                                    printText.put(getPrintObject(firstLine + "\n"));
                                }
                                printText.put(getPrintLine(lineBottom));
                            }
                            else if((allText.contains("") || allText.contains("")) && firstLine.contains("Stav hotovosti:"))
                            {
                                printText.put(getPrintObject(firstLine));
                                printText.put(getPrintLine(lineBottom));
                            }
                            else if((allText.contains("") || allText.contains("")) && firstLine.contains("Rozpis platidiel Celkom"))
                            {
                                printText.put(getPrintLine(lineBottom));
                                printText.put(getPrintObject(firstLine));
                            }
                            else if((allText.contains("") || allText.contains("")) && (firstLine.contains("Pokladnicné doklady") || firstLine.contains("Pokladničné doklady")))
                            {
                                printText.put(getPrintLine(lineBottom));
                                printText.put(getPrintObject(firstLine));
                            }
                            else if((allText.contains("") || allText.contains("")) && firstLine.contains("") && firstLine.contains(""))
                            {
                                int x = firstLine.indexOf("");
                                String first = firstLine.substring(0,x);
                                String second = firstLine.substring(x,firstLine.length() -1);
                                printText.put(getPrintObject(first + "\n"));
                                printText.put(getPrintObject(second + "\n"));
                            }
                            else if(!allText.contains("") && (allText.contains("VKLAD C.") || allText.contains("VKLAD Č.")) && firstLine.contains(""))
                            {
                                printText.put(getPrintObject(firstLine));
                                htmlText = htmlText.substring(lineSeparatorIndex+1);
                                lineSeparatorIndex = htmlText.indexOf('\n');
                                String Line = htmlText.substring(0,lineSeparatorIndex + 1);
                                printText.put(getPrintObject(Line));
                                printText.put(getPrintLine(lineBottom));
                            }
                            else if(firstLine.contains("Dátum a cas vystavenia") || firstLine.contains("Dátum a čas vystavenia"))
                            {
                                printText.put(getPrintObject(firstLine));
                                printText.put(getPrintLine(lineBottom));
                            }
                            else if(firstLine.contains(""))
                            {
                                printText.put(getPrintObject(firstLine));
                                zaMFZ = true;
                            }
                            else if (!firstLine.equals("\n")) {
                                // The line after a zaMFZ marker is split at 25 characters into two
                                // entries plus a rule; a 40-character line gives 25 and 15.
                                if (zaMFZ) {
                                    String first = firstLine.substring(0,25);
                                    String second = firstLine.substring(25);
                                    printText.put(getPrintObject(first));
                                    printText.put(getPrintObject(second));
                                    printText.put(getPrintLine(lineBottom));
                                    zaMFZ = false;
                                } else {
                                    printText.put(getPrintObject(firstLine));
                                }
                            }
                            htmlText = htmlText.substring(lineSeparatorIndex+1);
                        } else {
                            printText.put(getPrintObject(htmlText+"\n"));

                            break;
                        }
                    }

                    // Closing rule, then two empty entries as spacing before the picture and
                    // footer.
                    printText.put(getPrintLine(lineBottom));

                    printText.put(getPrintObject(""));
                    printText.put(getPrintObject(""));
                    // nahlad is the built-in picture stored earlier, decoded back from its file.
                    Bitmap nahlad = PrintLogo(path);
                    // The picture goes into slot 1 when the logo filled slot 0, and into slot 0
                    // otherwise; exceptional receipts get null in that slot. printPic also adds a
                    // left-aligned "jpg" entry for it.
                    if(logoFound)
                    {
                        if(vyjimecneDoklady)
                        {
                            bitmaps[1] = null;
                        }
                        else
                        {
                            bitmaps[1] = printPic(nahlad,"");
                        }
                    }
                    else if(vyjimecneDoklady)
                    {
                        bitmaps[0] = null;
                    }
                    else
                    {
                        bitmaps[0] = printPic(nahlad,"");
                    }


                    printText.put(getPrintObject("\n\n"));

                    // A multi-line footer adds one entry per piece; a single line gets two
                    // newlines appended.
                    if (zapatiText.contains("\n")) {
                        String[] textZapati = zapatiText.split("\n");
                        for (String zapati : textZapati) {
                            printText.put(getPrintObject(zapati));
                        }
                    } else {

                        printText.put(getPrintObject(zapatiText + "\n\n"));
                        }

                    // All entries go to the printer in one call together with the bitmap array;
                    // the cache is cleared afterwards.
                    printJson.put("spos",printText);

                    ServiceManager.getInstence().getPrinter().print(printJson.toString(), bitmaps, printer_callback);

                    ServiceManager.getInstence().getPrinter().cleanCache();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Creates the V1Printer used by printApos and printOrange and attaches a callback that only
     * logs run results, returned strings and raised exceptions; call it before either print
     * method.
     */
    public void initOrange() {
        printer = new V1Printer(context);

        callback = new ICallback() {
            @Override
            public void onRunResult(boolean isSuccess) {
                Log.i(TAG, "onRunResult:" + isSuccess);
            }

            @Override
            public void onReturnString(String result) {
                Log.i(TAG, "onReturnString:" + result);
            }

            @Override
            public void onRaiseException(int code, String msg) {
                Log.i(TAG, "onRaiseException:" + code + ":" + msg);
            }
        };

        printer.setCallback(callback);
    }

    /**
     * Same flow as printApos but prints through PrintReceiptOrange's high-level printer calls and
     * does not read printWidth. Only a real PDF job fetches the document and is marked complete,
     * right after the task is queued.
     */
    public void printOrange(PrintJob printJob, String zapatiText, String logoPath, Boolean isDemo, Boolean isSumup, String Firma, String Adresa, String SumupSlip) {
        this.zapatiText = zapatiText;
        this.logoPath = logoPath;
        this.IsDemo = isDemo;
        this.IsSumup = isSumup;
        this.SumupSlip = SumupSlip;
        this.Firma = Firma;
        this.Adresa = Adresa;

        ParcelFileDescriptor pfd = null;
        if(!IsDemo) {
            if(SumupSlip == null) {
                pfd = printJob.getDocument().getData();
            }
        }

        PrintReceiptOrange orange = new PrintReceiptOrange();
        orange.execute(pfd);

        if(!IsDemo) {
            if(SumupSlip == null) {
                printJob.complete();
            }
        }
    }

    private class PrintReceiptOrange extends AsyncTask<ParcelFileDescriptor, Void, Void> {

        /**
         * Prints the receipt with V1Printer calls inside one transaction: logo, first embedded
         * image, optional slip, header, body, remaining images, footer, fixed closing text and
         * feed, then the optional intent.
         */
        @Override
        protected Void doInBackground(ParcelFileDescriptor... params) {
            ParcelFileDescriptor pfd = null;
            if(!IsDemo) {
                pfd = params[0];
            }

            // The body runs only with a descriptor or in demo mode.
            if (pfd != null || IsDemo) {
                String text = "";
                List<Bitmap> allImages = new ArrayList<>();

                try {
                    if (!IsDemo) {
                        if (SumupSlip == null) {
                            InputStream is = new FileInputStream(pfd.getFileDescriptor());

                            PdfReader reader = new PdfReader(is);

                            // Text is read before images so the skip test in the image loop sees
                            // the complete text.
                            int pageCount = reader.getNumberOfPages();

                            for (int i = 1; i <= pageCount; i++) {
                                String currentText = PdfTextExtractor.getTextFromPage(reader, i);
                                text += currentText;
                            }

                            for (int i = 0; i < reader.getXrefSize(); i++) {
                                PdfObject object = reader.getPdfObject(i);

                                if (object == null || !object.isStream()) {
                                    continue;
                                }

                                PdfStream stream = (PdfStream) object;
                                PdfObject pdfsubtype = stream.get(PdfName.SUBTYPE);

                                if (text.contains("") && !text.contains("")) {
                                    continue;
                                }

                                if (pdfsubtype != null && pdfsubtype.toString().equals(PdfName.IMAGE.toString())) {

                                    byte[] imgBytes = null;

                                    imgBytes = PdfReader.getStreamBytesRaw((PRStream) stream);

                                    Bitmap imgBmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);

                                    allImages.add(getResizedBitmap(imgBmp, 150, 150));
                                }
                            }

                            // The last image is scaled to 200×200 and printed after the body with
                            // the others; the first one is taken out of the list for the top.
                            if (allImages.size() > 0) {
                                allImages.set(allImages.size() - 1, getResizedBitmap(allImages.get(allImages.size() - 1), 200, 200));
                            }
                        }
                    }

                    // Everything from here to commitTransaction is buffered as one transaction;
                    // both the slip return and the normal end commit it.
                    printer.beginTransaction();
                    int index_firma = 1;
                    int index_adresa = 2;
                    boolean addEur = true;

                    // The logo is centered at 150×150, then the alignment changes for the first
                    // PDF image, which is removed from the list once printed.
                    if (PrintLogo(logoPath) != null) {
                        Bitmap imgPrint = PrintLogo(logoPath);
                        imgPrint = getResizedBitmap(imgPrint, 150, 150);
                        printer.setAlignment(1);
                        printer.printBitmap(imgPrint);
                        printer.lineWrap(1);
                    }

                    printer.setAlignment(3);
                    if (allImages.size() > 0) {
                        printer.printBitmap(allImages.get(0));
                        printer.lineWrap(1);
                        allImages.remove(0);
                    }

                    // Demo runs print the built-in text, and the Firma and Adresa positions are
                    // chosen from whichever text is printed.
                    String htmlText;
                    if (IsDemo) {
                        htmlText = demoText;
                    } else {
                        htmlText = text;
                    }

                    if (htmlText.contains("")) {
                        index_firma = 2;
                        index_adresa = 3;
                    } else if (htmlText.contains("UZÁVIERKA")) {
                        index_firma = 3;
                        index_adresa = 4;
                    }

                    // A slip ends the receipt after the logo and first image: slip text, four line
                    // feeds, commit.
                    if (SumupSlip != null) {
                        printer.printText(SumupSlip);
                        printer.lineWrap(4);
                        printer.commitTransaction();
                        return null;
                    }
                    // Here a first newline at position 0 also counts, so a text starting with '\n'
                    // loses that empty line as its header. The header prints at size 26 (23 + 3),
                    // then the size returns to 23.
                    if (!htmlText.isEmpty()) {
                        int lineSeparatorIndex = htmlText.indexOf('\n');

                        if (lineSeparatorIndex >= 0) {
                            String firstLine = htmlText.substring(0, lineSeparatorIndex+1);
                            htmlText = htmlText.substring(lineSeparatorIndex + 1);

                            printer.setFontSize(23 + 3);
                            printer.sendRAWData(new byte[]{});
                            printer.printText(firstLine);
                            printer.setFontSize(23);
                            printer.setAlignment(0);
                            printer.printText("");
                            printer.sendRAWData(new byte[]{});
                            printer.setAlignment(0);
                        }
                    }

                    // Each branch prints through V1Printer calls; text left without a newline is
                    // printed with '\n' and ends the loop.
                    while (!htmlText.isEmpty()) {
                        int lineSeparatorIndex = htmlText.indexOf('\n');

                        if (lineSeparatorIndex >= 0) {
                            String firstLine = htmlText.substring(0, lineSeparatorIndex+1);

                            if (index_firma == 0 && Firma != null && Firma != "") {
                                firstLine = Firma+"\n";
                            } else if (index_adresa == 0 && Adresa != null && Adresa != "") {
                                firstLine = Adresa +"\n";
                            }

                            if (firstLine.contains("")) {
                                printer.sendRAWData(new byte[]{});
                                printer.setAlignment(0);
                                printer.printText("");
                                printer.printText(firstLine);
                                printer.sendRAWData(new byte[]{});
                            } else if (firstLine.contains(""))
                            {
                                printer.sendRAWData(new byte[]{});
                                printer.printText(firstLine);
                                printer.sendRAWData(new byte[]{});
                                printer.setAlignment(0);
                                printer.printText("");
                            }
                            else if (firstLine.contains(""))
                            {
                                printer.sendRAWData(new byte[]{});
                                printer.printText(firstLine);
                                printer.sendRAWData(new byte[]{});
                                printer.setAlignment(0);
                                printer.printText("");
                            } else if (firstLine.contains("SPOLU")) {
                                parseSumupTotal(firstLine);
                                printer.setAlignment(0);
                                if(addEur==true)
                                {
                                    printer.printText("");
                                    addEur=false;
                                }
                                String first = firstLine.substring(0,5);
                                String second = firstLine.substring(5);
                                printer.setFontSize(23 + 3);
                                printer.printText(first);
                                printer.setFontSize(23);
                                printer.printText(second);

                                printer.setAlignment(0);
                            }
                            else if (!text.contains("") && text.contains(""))
                            {
                                // The outer test looks only at the whole text, so once it holds,
                                // every later line reaching it lands here: lines with the marker
                                // print two more lines after them, others print as they are.
                                if (firstLine.contains("")) {
                                    printer.printText(firstLine);
                                    String zbytokText = htmlText.substring(lineSeparatorIndex+1);
                                    int lineSeparatorInd=zbytokText.indexOf('\n') + 1;
                                    String Line = zbytokText.substring(0,lineSeparatorInd);
                                    printer.printText(Line);
                                    htmlText = zbytokText.substring(lineSeparatorInd);
                                    lineSeparatorIndex = htmlText.indexOf('\n');
                                    Line = htmlText.substring(0,lineSeparatorIndex + 1);
                                    printer.printText(Line);
                                    printer.setAlignment(0);
                                    printer.printText("");
                                } else {
                                    printer.printText(firstLine);
                                }
                            }
                            else if ((text.contains("") || text.contains("")) && firstLine.contains("Údaje od:"))
                            {
                                // Same "Údaje do" split as the byte-stream paths, with the
                                // trailing newline dropped from the second part.
                                int x = firstLine.indexOf("Údaje do");
                                if (x > 0) {
                                    String first = firstLine.substring(0,x);
                                    String second = firstLine.substring(x,firstLine.length() -1);
                                    printer.printText(first + "\n");
                                    printer.printText(second + "\n");
                                } else {
                                    printer.printText(firstLine);
                                }
                                printer.setAlignment(0);
                                printer.printText("");
                            }
                            else if ((text.contains("") || text.contains("")) && firstLine.contains("Stav hotovosti:"))
                            {
                                printer.printText(firstLine);
                                printer.setAlignment(0);
                                printer.printText("");
                            }
                            else if ((text.contains("") || text.contains("")) && firstLine.contains("Rozpis platidiel Celkom"))
                            {
                                printer.setAlignment(0);
                                printer.printText("");
                                printer.printText(firstLine);
                            }
                            else if ((text.contains("") || text.contains("")) && firstLine.contains("Pokladničné doklady"))
                            {
                                printer.setAlignment(0);
                                printer.printText("");
                                printer.printText(firstLine);
                            }
                            else if ((text.contains("") || text.contains("")) && firstLine.contains("") && firstLine.contains(""))
                            {
                                int x = firstLine.indexOf("");
                                String first = firstLine.substring(0,x);
                                String second = firstLine.substring(x,firstLine.length() -1);
                                printer.printText(first + "\n");
                                printer.printText(second + "\n");
                            }
                            else if ((text.contains("") || text.contains("")) && firstLine.contains("") && firstLine.contains(""))
                            {
                                printer.setAlignment(0);
                                printer.printText("");
                                printer.printText(firstLine);
                            }
                            else if (!text.contains("") && text.contains("VKLAD Č.") && firstLine.contains(""))
                            {
                                printer.printText(firstLine);
                                htmlText = htmlText.substring(lineSeparatorIndex+1);
                                lineSeparatorIndex = htmlText.indexOf('\n');
                                String Line = htmlText.substring(0,lineSeparatorIndex +1);
                                printer.printText(Line);
                                printer.setAlignment(0);
                                printer.printText("");
                            } else if (firstLine.contains("Dátum a čas vystavenia"))
                            {
                                printer.printText(firstLine);
                                printer.setAlignment(0);
                                printer.printText("");
                            } else if (firstLine.contains(""))
                            {
                                printer.printText(firstLine);
                                htmlText = htmlText.substring(lineSeparatorIndex+1);
                                lineSeparatorIndex = htmlText.indexOf('\n');
                                String Line = htmlText.substring(0,lineSeparatorIndex +1);
                                printer.printText(Line);
                                printer.setAlignment(0);
                                printer.printText("");
                            } else if (!firstLine.equals("\n")) {
                                printer.printText(firstLine);
                            }

                            // Common advance: drops the current line, or the last extra line a
                            // branch consumed.
                            htmlText = htmlText.substring(lineSeparatorIndex + 1);
                        } else {
                            printer.printText(htmlText + "\n");

                            break;
                        }
                    }

                    printer.setAlignment(0);
                    printer.printText("");

                    // The remaining images, all but the first, each printed after a line feed.
                    for(Bitmap img : allImages)
                    {
                        printer.lineWrap(1);
                        printer.printBitmap(img);
                    }

                    printer.lineWrap(1);

                    // Each footer piece is printed with raw commands before and after it and its
                    // own newline; a single-line footer gets two newlines.
                    if (zapatiText.contains("\n")) {
                        String[] textZapati = zapatiText.split("\n");

                        for (String zapati : textZapati) {
                            printer.sendRAWData(new byte[]{});
                            printer.printText(zapati + "\n");
                            printer.sendRAWData(new byte[]{});
                        }
                    } else {
                        printer.sendRAWData(new byte[]{});
                        printer.printText(zapatiText + "\n\n");
                        printer.sendRAWData(new byte[]{});
                    }

                    printer.lineWrap(1);
                    printer.printText("www.pos-vendor.example");

                    // Four line feeds push the receipt out before the transaction is committed.
                    printer.lineWrap(4);

                    printer.commitTransaction();

                    // The intent starts only after the commit, so the receipt is already handed to
                    // the printer.
                    if (IsSumup) {
                        handleSumUp(true);
                    }

                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }

    /**
     * Initialises the Weipos service and does the rest in its init callback: opens the lattice
     * printer once and reuses it for later jobs, queues PrintAclas and marks the job complete. The
     * onError and onDestroy callbacks do nothing, so a failed init leaves the job as it is.
     */
    public void printAclas(PrintJob printJob, String zapatiText, String logoPath, Boolean isDemo, Boolean isSumup) throws InterruptedException {
        this.logoPath = logoPath;

        final ParcelFileDescriptor pfd = printJob.getDocument().getData();
        this.zapatiText = zapatiText;
        this.IsDemo = isDemo;
        this.IsSumup = isSumup;

        // init reports back through the listener; nothing below this call waits for it.
        weipos = WeiposImpl.as();
        weipos.init(context, new Weipos.OnInitListener() {
            @Override
            public void onInitOk() {
                if(printerAclas == null)
                {
                    printerAclas = WeiposImpl.as().openLatticePrinter();
                }

                PrintAclas printAclas = new PrintAclas();
                printAclas.execute(pfd);

                printJob.complete();
            }

            @Override
            public void onError(String message) {

            }

            @Override
            public void onDestroy() {

            }
        });
    }

    /**
     * Prints every line as a 350-pixel-wide bitmap drawn by textAsBitmap and sent as PNG bytes
     * through printImage; the bold flag draws two rules under a line rather than a heavier font.
     */
    private class PrintAclas extends AsyncTask<ParcelFileDescriptor, Void, Void> {
        /**
         * ESC character taken from EscCommands for building printer commands in this task.
         */
        private final char ESC_CHAR = EscCommands.ESC_CHAR; //ESC, 27
        private final byte[] SET_CODE_PAGE_PC852 = {};
        String lineSeparator = "";
        @Override
        protected Void doInBackground(ParcelFileDescriptor... params) {
            // The descriptor is stored in the shared document field, which printFile closes itself
            // once extraction is done.
            document = params[0];
            if (document != null) {
                InputStream is = new FileInputStream(document.getFileDescriptor());
                printFile(is);
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The Weipos service is destroyed after every run, including runs with a null
            // descriptor.
            weipos.destroy();
            return null;

        }

        /**
         * Reads the PDF, then prints logo, first image, header, body, closing rule, remaining
         * images, footer and feed, submitting twice at the end; an IOException is only printed.
         */
        public void printFile(InputStream is) {
            try {
                reader = new PdfReader(is);
                List<Bitmap> allImages = new ArrayList<>();
                String allText = "";
                // Text is read first so the image loop's skip test sees all of it.
                for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                    String currentText = PdfTextExtractor.getTextFromPage(reader, i);
                    allText += currentText;
                }
                // Same image walk as the other paths, scaling each decoded image to 150×150.
                for (int i = 0; i < reader.getXrefSize(); i++) {
                    PdfObject object = reader.getPdfObject(i);

                    if (object == null || !object.isStream()) {
                        continue;
                    }

                    PdfStream stream = (PdfStream) object;
                    PdfObject pdfsubtype = stream.get(PdfName.SUBTYPE);
                    if (allText.contains("") || allText.contains("")) {
                        continue;
                    }
                    if (pdfsubtype != null && pdfsubtype.toString().equals(PdfName.IMAGE.toString())) {

                        byte[] imgBytes = null;

                        imgBytes = PdfReader.getStreamBytesRaw((PRStream) stream);


                        Bitmap imgBmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                        allImages.add(getResizedBitmap(imgBmp, 150, 150));
                    }

                }
                // The reader, the stream and the descriptor are closed here, before any printing.
                reader.close();
                is.close();
                document.close();
                Bitmap imagePrint = null;
                // The last image is shrunk to 32×32 and put back in its slot; the first one is
                // printed at the top and removed.
                if(allImages.size()>0) {

                    imagePrint = allImages.get(allImages.size() - 1);
                    imagePrint = getResizedBitmap(imagePrint, 32, 32);

                    allImages.set(allImages.size() - 1, imagePrint);
                }
                if (PrintLogo(logoPath) != null) {
                    Bitmap imgPrint = PrintLogo("/data/data/tallerex.elio.vrpdriver/bitmap.jpg");
                    imgPrint = getResizedBitmap(imgPrint, 150, 150);
                    printerAclas.printImage(bitmap2Bytes(imgPrint), IPrint.Gravity.CENTER);
                }
                if (allImages.size() > 0) {
                    printerAclas.printImage(bitmap2Bytes(allImages.get(0)), IPrint.Gravity.LEFT);
                    allImages.remove(0);
                }
                // htmlText starts as the whole text and loses its first line only when a newline
                // exists.
                String htmlText = allText;
                if (!allText.isEmpty()) {
                    int lineSeparatorIndex = allText.indexOf('\n');

                    if (lineSeparatorIndex >= 0) {
                        String firstLine = allText.substring(0, lineSeparatorIndex+1);
                        htmlText = allText.substring(lineSeparatorIndex + 1);

                        // Line spacing 0 is set before the header; the header is drawn centered at
                        // size 22 with rules under it, or split into a 22-character part at size
                        // 20 and the rest at size 18.
                        printerAclas.setLineSpacing(0);
                        printerAclas.writeData(SET_CODE_PAGE_PC852,SET_CODE_PAGE_PC852.length);

                        if (allText.contains("")) {
                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine.substring(0,22), 20, false, true)), IPrint.Gravity.CENTER);
                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine.substring(22), 18, true, true)), IPrint.Gravity.CENTER);
                        } else {
                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine, 22, true, true)), IPrint.Gravity.CENTER);
                        }
                    }
                }


                boolean zaMFZ=false;
                boolean addEur = true;
                // Branches follow the same order as the other paths; those that consume extra
                // lines leave lineSeparatorIndex at the last one for the common advance.
                while (!htmlText.isEmpty()) {
                    int lineSeparatorIndex = htmlText.indexOf('\n');
                    if (lineSeparatorIndex >= 0) {
                        String firstLine = htmlText.substring(0, lineSeparatorIndex+1);
                        if (firstLine.contains("")) {
                            AclasPrintLine(printerAclas,"",true);
                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine, 22, false, true)), IPrint.Gravity.CENTER);
                        } else if (firstLine.contains("")) {
                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine, 22, true, true)), IPrint.Gravity.CENTER);
                        }
                        else if (firstLine.contains("")) {
                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine, 22, true, true)), IPrint.Gravity.CENTER);
                        }
                        else if (!allText.contains("") && allText.contains("") && firstLine.contains("")) {
                            // Three lines are drawn left-aligned, and only the last one gets the
                            // rules under it.
                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine, 22, false)), IPrint.Gravity.LEFT);
                            htmlText = htmlText.substring(lineSeparatorIndex + 1);
                            lineSeparatorIndex = htmlText.indexOf('\n');
                            firstLine = (htmlText.substring(0, lineSeparatorIndex+1));
                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine, 22, false)), IPrint.Gravity.LEFT);
                            htmlText = htmlText.substring(lineSeparatorIndex+1);
                            lineSeparatorIndex = htmlText.indexOf('\n');
                            firstLine = htmlText.substring(0, lineSeparatorIndex+1);
                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine, 22, true)), IPrint.Gravity.LEFT);
                        } else if (!allText.contains("") && allText.contains("") && firstLine.contains("")) {
                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine, 22, false)), IPrint.Gravity.LEFT);
                            htmlText = htmlText.substring(lineSeparatorIndex  +  1);
                            lineSeparatorIndex = htmlText.indexOf('\n');
                            firstLine = htmlText.substring(0, lineSeparatorIndex+1);
                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine, 22, true)), IPrint.Gravity.LEFT);
                        }
                        else if (!allText.contains("") && allText.contains("SPOLU") && firstLine.contains("")) {

                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine, 22, false)), IPrint.Gravity.CENTER);
                            htmlText = htmlText.substring(lineSeparatorIndex  +  1);
                            lineSeparatorIndex = htmlText.indexOf('\n');
                            firstLine = htmlText.substring(0, lineSeparatorIndex+1);
                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine, 22, true)), IPrint.Gravity.CENTER);
                        }
                        else if ((allText.contains("") || allText.contains("")) && firstLine.contains("Údaje od:")) {
                            // "Údaje do" split: the first part is plain and the second, without
                            // its trailing newline, gets rules.
                            int miestoIndex = firstLine.indexOf("Údaje do");
                            if (miestoIndex >0) {
                                String first = firstLine.substring(0,miestoIndex);
                                String second = firstLine.substring(miestoIndex  ,firstLine.length() - 1);
                                AclasPrintLine(printerAclas,first + "\n",false);
                                AclasPrintLine(printerAclas,second + "\n",true);
                            }
                            else{

                                printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine + "\n", 22, true)), IPrint.Gravity.LEFT);
                            }
                        }
                        else if ((allText.contains("") || allText.contains("")) && firstLine.contains("Stav hotovosti:")) {

                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine, 22, true)), IPrint.Gravity.LEFT);
                        }
                        else if ((allText.contains("") || allText.contains("")) && firstLine.contains("Rozpis platidiel Celkom")) {

                            // An empty bold line prints as a separator strip before the heading.
                            AclasPrintLine(printerAclas,"",true);
                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine, 22, false)), IPrint.Gravity.LEFT);
                        }
                        else if ((allText.contains("") || allText.contains("")) && firstLine.contains("Pokladničné doklady")) {
                            AclasPrintLine(printerAclas,"",true);
                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine, 22, false)), IPrint.Gravity.LEFT);
                        }

                        else if ((allText.contains("") || allText.contains("")) && firstLine.contains("") && firstLine.contains("")) {
                            int miestoIndex = firstLine.indexOf("");
                            String first = firstLine.substring(0,miestoIndex);
                            String second = firstLine.substring(miestoIndex  ,firstLine.length() - 1);
                            AclasPrintLine(printerAclas,first + "\n",false);
                            AclasPrintLine(printerAclas,second + "\n",false);
                        }
                        else if (!allText.contains("") &&  allText.contains("VKLAD Č.") && firstLine.contains("")) {

                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine, 22, false)), IPrint.Gravity.LEFT);
                            htmlText = htmlText.substring(lineSeparatorIndex  +  1);
                            lineSeparatorIndex = htmlText.indexOf('\n');
                            firstLine = htmlText.substring(0, lineSeparatorIndex+1);
                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine, 22, true)), IPrint.Gravity.LEFT);
                        }
                        else if (firstLine.contains("Dátum a čas vystavenia")) {

                            printerAclas.printImage(bitmap2Bytes(textAsBitmap(firstLine, 22, true)), IPrint.Gravity.LEFT);

                        }
                        else if (firstLine.contains("SPOLU")) {

                            // The total is parsed; a separator strip goes before the first SPOLU
                            // line only.
                            parseSumupTotal(firstLine);
                            if(addEur==true)
                            {
                                AclasPrintLine(printerAclas,"",true);
                                addEur=false;
                            }
                            AclasPrintLine(printerAclas,firstLine,false);
                        }
                        else if (firstLine.contains("")) {

                            AclasPrintLine(printerAclas,firstLine,false);
                            zaMFZ=true;
                        }
                        else if (!firstLine.equals("\n")) {
                            if(zaMFZ==true)
                            {
                                // The line after a zaMFZ marker is split at 28 characters, the
                                // second part getting rules; a 40-character line gives 28 and 12.
                                String first = firstLine.substring(0,28);
                                String second = firstLine.substring(28);
                                AclasPrintLine(printerAclas,first,false);
                                AclasPrintLine(printerAclas,second,true);
                                zaMFZ=false;
                            }else
                            {
                                AclasPrintLine(printerAclas,firstLine,false);
                            }

                        }
                        htmlText = htmlText.substring(lineSeparatorIndex + 1);
                    } else {
                        // Text without a trailing newline is drawn as the last line and ends the
                        // loop.
                        AclasPrintLine(printerAclas,htmlText+"\n",false);
                        break;
                    }
                }

                // Closing separator, then each remaining image after a newline text.
                AclasPrintLine(printerAclas,"",true);
                for (Bitmap img : allImages) {
                    printerAclas.printText( "\n", LatticePrinter.FontFamily.SONG, LatticePrinter.FontSize.MEDIUM, LatticePrinter.FontStyle.NORMAL);
                    printerAclas.printImage(bitmap2Bytes(img), IPrint.Gravity.LEFT);
                }

                // A multi-line footer draws each piece centered; a single line is drawn
                // left-aligned with two newlines appended.
                if (zapatiText.contains("\n")) {
                    String[] textZapati = zapatiText.split("\n");

                    for (String zapati : textZapati) {
                        printerAclas.printImage(bitmap2Bytes(textAsBitmap(zapati, 22, false, true)), IPrint.Gravity.CENTER);
                    }
                } else {

                    AclasPrintLine(printerAclas,zapatiText + "\n" + "\n",false);
                }

                printerAclas.printText( "", LatticePrinter.FontFamily.SONG, LatticePrinter.FontSize.MEDIUM, LatticePrinter.FontStyle.NORMAL);

                // The first submit sends the receipt content; the six newlines that follow are
                // submitted separately as the feed.
                printerAclas.submitPrint();

                printerAclas.printText( "\n" + "\n" + "\n" + "\n" + "\n" + "\n", LatticePrinter.FontFamily.SONG, LatticePrinter.FontSize.MEDIUM, LatticePrinter.FontStyle.NORMAL);

                printerAclas.submitPrint();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Draws the line at size 22, left-aligned, through the printerAclas field.
     */
    private void AclasPrintLine(LatticePrinter printer, String line, boolean bold)
    {
        printerAclas.printImage(bitmap2Bytes(textAsBitmap(line, 22, bold)), IPrint.Gravity.LEFT);
    }

    /**
     * Renders one line into a 350×30 ARGB bitmap with the text baseline at y = 20; text wider than
     * 350 pixels is clipped on the right.
     */
    public Bitmap textAsBitmap(String text, float textSize, boolean bold) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.ascent();
        int height = 30;
        Bitmap image = null;
        // An empty line with bold set becomes a 350×4 strip with lines drawn across it, which the
        // Aclas path prints as a separator.
        if(text.length()<=0 && bold)
        {
            height = 4;
            image = Bitmap.createBitmap(350, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawLine(0, 2, 350, 2, textPaint);
            canvas.drawLine(0, 4, 350, 4, textPaint);
        }
        else
        {
            image = Bitmap.createBitmap(350, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            canvas.drawText(text, 0, 20, textPaint);
            // For a non-empty line, bold adds two horizontal lines at y = 26 and 28 under the text
            // instead of changing the font.
            if(bold)
            {
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawLine(0, 26, 350, 26, textPaint);
                canvas.drawLine(0, 28, 350, 28, textPaint);
            }
        }
        return image;
    }
    /**
     * Same as the three-argument version, plus optional centering by an estimated width of 5.75
     * pixels per character.
     */
    public Bitmap textAsBitmap(String text, float textSize, boolean bold,boolean centered) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.ascent();
        int height = 30;
        Bitmap image = null;
        if(text.length()<=0 && bold)
        {
            height = 4;
            image = Bitmap.createBitmap(350, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawLine(0, 2, 350, 2, textPaint);
            canvas.drawLine(0, 4, 350, 4, textPaint);
        }
        else
        {
            image = Bitmap.createBitmap(350, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            if(centered)
            {
                // x is 175 minus the truncated estimate: 20 characters give 175 - 115 = 60, while
                // 40 characters give 175 - 230 = -55, so the start of the line falls off the left
                // edge.
                canvas.drawText(text, 350 / 2 - (int) (text.length() * 5.75), 20, textPaint);
            }
            else{
                canvas.drawText(text, 0, 20, textPaint);
            }
            if(bold)
            {
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawLine(0, 26, 350, 26, textPaint);
                canvas.drawLine(0, 28, 350, 28, textPaint);
            }
        }
        return image;
    }
    /**
     * Decodes the file at logoPath and returns null when it is missing or cannot be decoded;
     * callers use that null as the test for whether a logo exists.
     */
    public static Bitmap PrintLogo(String logoPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 keeps no alpha channel, halving memory compared with ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.outHeight = 46;
        options.outWidth = 40;
        return BitmapFactory.decodeFile(logoPath,options);
    }
    /**
     * Draws a drawable at its intrinsic size into a new bitmap, ARGB_8888 unless the drawable
     * reports itself opaque, in which case RGB_565.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
    /**
     * Scales to exactly the requested size, ignoring aspect ratio; 300×200 to 150×150 uses factors
     * 0.5 and 0.75. If the size already matches, the same bitmap is returned unchanged.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        // With filter set to false the scaling samples nearest pixels without smoothing.
        if(width != newWidth || height != newHeight) {
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            // RESIZE THE BIT MAP
            matrix.postScale(scaleWidth, scaleHeight);

            // "RECREATE" THE NEW BITMAP
            Bitmap resizedBitmap = Bitmap.createBitmap(
                    bm, 0, 0, width, height, matrix, false);
            // The source bitmap is recycled, so a caller must not use bm again after a resize; the
            // callers here replace their reference with the result.
            bm.recycle();
            return resizedBitmap;
        } else {
            return bm;
        }
    }
    /**
     * Encodes the bitmap as PNG for printImage; the quality value has no effect on lossless PNG.
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }
}
