/*
 * Feeds hand-built reply buffers to ReadDataDispatchforBLE, as a Bluetooth read loop would, and
 * prints the events each one yields. The printer and card reader services share one dispatcher:
 * its first queue collects JavaPOS events and its fourth holds waiting commands. Each step fills a
 * buffer, passes it in, then drains the events with print. The card steps also read the tracks
 * back from the reader's properties.
 */
package com.fenvilia;

import com.fenvilia.printer.MobileCommand;
import com.fenvilia.printer.builder.FarsiBuilder;
import com.fenvilia.services.msr.MSRBaseService;
import com.fenvilia.services.posprinter.POSPrinterBaseService;
import com.fenvilia.services.runnable.ReadDataDispatchforBLE;
import com.fenvilia.util.BXLUtility;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;

/**
 * The library's example: it plays the printer connection that reads replies over Bluetooth and
 * hands them to ReadDataDispatchforBLE, then prints the JavaPOS events and card tracks that come
 * out.
 */
public class PrinterRepliesExample {

    /** The key the card reader shares with TripleDes; the reader encrypts its tracks with it. */
    public static final byte[] READER_KEY = BXLUtility.hexStringToByteArray("0123456789abcdeffedcba98765432100123456789abcdef");

    public static void main(String[] args) throws Exception {
        POSPrinterBaseService printer = new POSPrinterBaseService();
        MSRBaseService cardReader = new MSRBaseService();
        BlockingQueue<JposEvent> events = new LinkedBlockingQueue<>();
        BlockingQueue<Object> commands = new LinkedBlockingQueue<>();
        // The commands queue stays empty until the cover step, where one waiting command adds an
        // error to the cover-open report.
        ReadDataDispatchforBLE dispatcher = new ReadDataDispatchforBLE(printer, events, new LinkedBlockingQueue<>(), commands);
        dispatcher.setMSRService(cardReader, new LinkedBlockingQueue<>());
        // The reader is enabled and sends data events. The tests show that a disabled reader still
        // stores its tracks but queues no event.
        cardReader.getProperties().setDeviceEnabled(true);
        cardReader.getProperties().setDataEventEnabled(true);

        System.out.println("Firmware version reply:");
        // A non-zero direct-IO command marks a reply as awaited, so this text becomes a
        // DirectIOEvent instead of going to the card reader. The tests show the dispatcher then
        // resets the command to 0.
        printer.setDirectIOCommand(1);
        dispatcher.dispatch(received("V1.02".getBytes()));
        print(events);

        System.out.println("Status frame, cover open, with a print job waiting:");
        // One waiting command makes the cover-open frame also produce an ErrorEvent.
        commands.add("print job");
        // The length argument is the frame's 4 bytes; the tests show that a length of 3 is not
        // taken as a status frame.
        dispatcher.isAutomaticStatusBack(received(new byte[]{0x30, 0x00, 0x00, 0x0F}), 4);
        print(events);
        System.out.println("Status frame, cover closed:");
        // The same frame with bit 0x20 cleared reports that the cover has closed again.
        dispatcher.isAutomaticStatusBack(received(new byte[]{0x10, 0x00, 0x00, 0x0F}), 4);
        print(events);

        System.out.println("Card swipe, tracks 1 and 2:");
        // Mask 3 means tracks 1 and 2, matching the header. The two tracks are separated by 0x1C
        // before the end byte.
        cardReader.getProperties().setTracksToRead(3);
        dispatcher.dispatch(received(MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER, "%B4111^CARD/A?".getBytes(),
                new byte[]{0x1C}, ";4111=2512?".getBytes(), MobileCommand.MSR_NORMAL_END));
        print(events);
        printTracks(cardReader);

        System.out.println("Card swipe, track 2 encrypted between sentinels:");
        // Algorithm 2 makes the reader expect tracks that are encrypted between sentinels.
        cardReader.getProperties().setDataEncryptionAlgorithm(2);
        cardReader.getProperties().setTracksToRead(2);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(READER_KEY, "DESede"));
        // The 16-character track fills two whole 8-byte blocks, which NoPadding requires.
        byte[] encrypted = cipher.doFinal(";4111111111111?=".getBytes());
        dispatcher.dispatch(received(MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_HEADER, encrypted, MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_FOOTER));
        print(events);
        // The ciphertext is kept alongside the decrypted track.
        System.out.println("  encrypted track 2: " + BXLUtility.toHexString(cardReader.getProperties().getTrack2EncryptedData()));
        printTracks(cardReader);

        // Farsi text followed by a Latin run, the same input FarsiBuilderTest checks.
        System.out.println("FarsiBuilder.UnicodeToIran(\"\u0622 12\"): " + BXLUtility.toHexString(FarsiBuilder.UnicodeToIran("\u0622 12")));
        System.out.println("BXLUtility hex round trip of \"0aff10\": " + BXLUtility.toHexString(BXLUtility.hexStringToByteArray("0aff10")));
    }

    /**
     * The buffer is not flipped, so its position marks how much was received. The tests show the
     * dispatcher resets the position to 0 once it has consumed a reply.
     */
    private static ByteBuffer received(byte[]... parts) {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        for (byte[] part : parts) {
            buffer.put(part);
        }
        return buffer;
    }

    private static void print(BlockingQueue<JposEvent> events) {
        // poll returns null once the queue is empty, which ends the loop.
        for (JposEvent event = events.poll(); event != null; event = events.poll()) {
            if (event instanceof DirectIOEvent) {
                // Casts the event object to a byte array, which holds for the firmware reply
                // above.
                System.out.println("  DirectIOEvent: " + new String((byte[]) ((DirectIOEvent) event).getObject()));
            } else if (event instanceof StatusUpdateEvent) {
                System.out.println("  StatusUpdateEvent: " + ((StatusUpdateEvent) event).getStatus());
            } else if (event instanceof ErrorEvent) {
                System.out.println("  ErrorEvent: code " + ((ErrorEvent) event).getErrorCode() + ", extended " + ((ErrorEvent) event).getErrorCodeExtended());
            } else if (event instanceof DataEvent) {
                System.out.println("  DataEvent: status " + ((DataEvent) event).getStatus());
            }
        }
    }

    private static void printTracks(MSRBaseService cardReader) {
        // new String would throw on a null track, so this is called only after a swipe has stored
        // both tracks.
        System.out.println("  track 1: " + new String(cardReader.getProperties().getTrack1Data()));
        System.out.println("  track 2: " + new String(cardReader.getProperties().getTrack2Data()));
    }
}
