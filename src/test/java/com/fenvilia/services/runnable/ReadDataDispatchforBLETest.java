/*
 * Drives ReadDataDispatchforBLE with buffers filled the way a Bluetooth read leaves them. It
 * checks the events the dispatcher queues and the properties it sets. Each test starts from fresh
 * printer and reader services, with the reader enabled and sending data events. Direct-IO replies
 * go through dispatch, status frames through isAutomaticStatusBack with the frame length, and card
 * data through dispatchForMSR. A buffer's position after the call shows whether the data was
 * consumed (0) or kept to wait for more bytes.
 */
package com.fenvilia.services.runnable;

import com.fenvilia.printer.MobileCommand;
import com.fenvilia.services.cashdrawer.CashDrawerBaseService;
import com.fenvilia.services.msr.MSRBaseService;
import com.fenvilia.services.msr.MSRProperties;
import com.fenvilia.services.posprinter.POSPrinterBaseService;

import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ReadDataDispatchforBLETest {

    /** The key the card reader shares with TripleDes. */
    static final byte[] READER_KEY = com.fenvilia.PrinterRepliesExample.READER_KEY;

    private POSPrinterBaseService printer;
    private MSRBaseService msr;
    /**
     * Receives every event the dispatcher queues; drained empties it, so each check sees only the
     * events of its own step.
     */
    private BlockingQueue<Object> events;
    /**
     * Waiting commands. Tests add to it so that cover and paper conditions also raise ErrorEvents.
     */
    private BlockingQueue<Object> commands;
    private ReadDataDispatchforBLE dispatcher;

    @Before
    public void setUp() {
        printer = new POSPrinterBaseService();
        msr = new MSRBaseService();
        events = new LinkedBlockingQueue<>();
        commands = new LinkedBlockingQueue<>();
        dispatcher = new ReadDataDispatchforBLE(printer, events, new LinkedBlockingQueue<>(), commands);
        dispatcher.setMSRService(msr, new LinkedBlockingQueue<>());
        msr.getProperties().setDeviceEnabled(true);
        msr.getProperties().setDataEventEnabled(true);
    }

    /**
     * Leaves the position after the last byte, unflipped, which is how the dispatcher learns how
     * much has arrived.
     */
    private static ByteBuffer received(byte[]... parts) {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        for (byte[] part : parts) {
            buffer.put(part);
        }
        return buffer;
    }

    private static byte[] bytes(String s) {
        return s.getBytes();
    }

    private List<Object> drained() {
        List<Object> list = new ArrayList<>();
        events.drainTo(list);
        return list;
    }

    @Test
    public void directIoRepliesBecomeEventsAndClearTheBuffer() {
        // Command 1 expects a free-form reply, and the whole received text becomes the event
        // object.
        printer.setDirectIOCommand(1);
        ByteBuffer firmware = received(bytes("V1.02"));
        dispatcher.dispatch(firmware);
        DirectIOEvent version = (DirectIOEvent) drained().get(0);
        assertArrayEquals(bytes("V1.02"), (byte[]) version.getObject());
        // Position 0 shows the reply was consumed, and the command returning to 0 shows the
        // dispatcher no longer waits for it.
        assertEquals(0, firmware.position());
        assertEquals(0, printer.getDirectIOCommand());

        printer.setDirectIOCommand(2);
        // Command 2 expects the battery header, one level byte and a 0x00 terminator. The level,
        // 0x90 here, becomes the event's data.
        dispatcher.dispatch(received(MobileCommand.BATTERY_STATUS_RESPONSE_HEADER, new byte[]{(byte) 0x90, 0x00}));
        assertEquals((byte) 0x90, ((DirectIOEvent) drained().get(0)).getData());

        printer.setDirectIOCommand(3);
        ByteBuffer memorySwitch = received(MobileCommand.MEMORY_SWITCH_START_SETTING_RESPONSE);
        dispatcher.dispatch(memorySwitch);
        // The memory switch acknowledgement is consumed without any event.
        assertEquals(0, memorySwitch.position());
        assertTrue(drained().isEmpty());
    }

    @Test
    public void incompleteDirectIoRepliesAreKept() {
        printer.setDirectIOCommand(2);
        // The second header byte differs, so all 4 bytes stay in the buffer.
        ByteBuffer wrongHeader = received(new byte[]{0x1D, 0x43, 0x50, 0x00});
        dispatcher.dispatch(wrongHeader);
        assertEquals(4, wrongHeader.position());

        printer.setDirectIOCommand(2);
        // Header and level but no terminator: the 3 bytes are kept until the rest arrives.
        ByteBuffer unterminated = received(MobileCommand.BATTERY_STATUS_RESPONSE_HEADER, new byte[]{0x50});
        dispatcher.dispatch(unterminated);
        assertEquals(3, unterminated.position());
        assertTrue(drained().isEmpty());
    }

    @Test
    public void otherRepliesGoToTheCardReader() {
        // With no direct-IO command pending, the reply goes to the card reader. The event status,
        // 5, is the length of track 1.
        msr.getProperties().setTracksToRead(1);
        dispatcher.dispatch(received(MobileCommand.MSR_NORMAL_TRACK_1_HEADER, bytes("B4111"), MobileCommand.MSR_NORMAL_END));
        assertArrayEquals(bytes("B4111"), msr.getProperties().getTrack1Data());
        assertEquals(5, ((DataEvent) drained().get(0)).getStatus());
    }

    /**
     * Builds a 4-byte status frame from its first and third bytes; the second byte is 0 and the
     * last is 0x0F, as in the idle frame.
     */
    private static byte[] frame(int b0, int b2) {
        return new byte[]{(byte) b0, 0x00, (byte) b2, 0x0F};
    }

    private boolean status(byte[] frame) {
        // Passes the frame's own length, which isAutomaticStatusBack checks.
        return dispatcher.isAutomaticStatusBack(received(frame), frame.length);
    }

    @Test
    public void framesWithoutTheFixedBitsAreNoStatus() {
        // A length of 3 is refused, even for a valid idle frame.
        assertFalse(dispatcher.isAutomaticStatusBack(received(frame(0x10, 0)), 3));
        // The first byte needs bit 0x10 set and bit 0x01 clear, and the third byte needs bit 0x10
        // clear. A last byte of 0x0E instead of 0x0F is also refused.
        assertFalse(status(frame(0x11, 0)));
        assertFalse(status(frame(0x00, 0)));
        assertFalse(status(frame(0x10, 0x10)));
        assertFalse(status(new byte[]{0x10, 0x00, 0x00, 0x0E}));
        assertTrue(status(frame(0x10, 0)));
        // Neither the refused frames nor an idle frame with nothing changed queue any event.
        assertTrue(drained().isEmpty());
    }

    @Test
    public void coverOpenAndCloseAreReportedWithOneErrorWhileCommandsWait() {
        // The waiting command is what makes the cover opening add an ErrorEvent after the status
        // event.
        commands.add("print");
        assertTrue(status(frame(0x30, 0)));
        List<Object> open = drained();
        // Bit 0x20 of the first byte means the cover is open: status 11, then extended error 201,
        // and the printer state becomes 4.
        assertEquals(11, ((StatusUpdateEvent) open.get(0)).getStatus());
        assertEquals(201, ((ErrorEvent) open.get(1)).getErrorCodeExtended());
        assertTrue(printer.getProperties().isCoverOpen());
        assertEquals(4, printer.getProperties().getState());

        // The drawer and offline bits are no paper end.
        assertTrue(status(frame(0x3C, 0)));
        assertTrue(drained().isEmpty());
        // Paper runs out while the cover is open: a status event, but no second error.
        assertTrue(status(frame(0x3C, 0x0C)));
        List<Object> empty = drained();
        assertEquals(1, empty.size());
        assertEquals(24, ((StatusUpdateEvent) empty.get(0)).getStatus());

        // The idle frame reports both recoveries in order, cover (12) first, then paper (26), and
        // returns the state to 2.
        assertTrue(status(frame(0x10, 0)));
        List<Object> closed = drained();
        assertEquals(12, ((StatusUpdateEvent) closed.get(0)).getStatus());
        assertEquals(26, ((StatusUpdateEvent) closed.get(1)).getStatus());
        assertFalse(printer.getProperties().isCoverOpen());
        assertEquals(2, printer.getProperties().getState());
    }

    @Test
    public void nearEndNeedsBothLowBitsAndErrorsOnlyWithCommandsWaiting() {
        // Only one of the two low bits of the third byte gives no near-end report.
        assertTrue(status(frame(0x10, 0x01)));
        assertTrue(drained().isEmpty());
        assertTrue(status(frame(0x10, 0x03)));
        List<Object> nearEnd = drained();
        assertEquals(1, nearEnd.size());
        assertEquals(25, ((StatusUpdateEvent) nearEnd.get(0)).getStatus());
        assertTrue(printer.getProperties().isRecNearEnd());

        // Clearing the bits reports the paper as fine again, status 26.
        assertTrue(status(frame(0x10, 0x00)));
        assertEquals(26, ((StatusUpdateEvent) drained().get(0)).getStatus());

        // With a command waiting, near end also raises an error as the second event, with extended
        // code 203.
        commands.add("print");
        assertTrue(status(frame(0x10, 0x03)));
        assertEquals(203, ((ErrorEvent) drained().get(1)).getErrorCodeExtended());
    }

    @Test
    public void drawerStateFollowsItsBitOnceAttached() {
        CashDrawerBaseService drawer = new CashDrawerBaseService();
        // Before a drawer service is attached, drawer bit 0x04 is ignored, and attaching the
        // service does not apply the earlier frame.
        assertTrue(status(frame(0x14, 0)));
        dispatcher.setCashDrawerService(drawer);
        assertFalse(drawer.getProperties().isDrawerOpened());
        assertTrue(status(frame(0x14, 0)));
        assertTrue(drawer.getProperties().isDrawerOpened());
        // Clearing the bit reports the drawer closed.
        assertTrue(status(frame(0x10, 0)));
        assertFalse(drawer.getProperties().isDrawerOpened());
    }

    /**
     * Sets the tracks mask, then calls dispatchForMSR directly, skipping the direct-IO check.
     */
    private MSRProperties swipe(int tracks, byte[]... data) {
        msr.getProperties().setTracksToRead(tracks);
        dispatcher.dispatchForMSR(received(data));
        return msr.getProperties();
    }

    @Test
    public void plainTracksAreSplitByTheirMask() {
        byte[] fs = {0x1C};
        // With mask 2 and the track 2 header, track 1 comes back as an empty array, not null.
        MSRProperties p = swipe(2, MobileCommand.MSR_NORMAL_TRACK_2_HEADER, bytes("2222"), MobileCommand.MSR_NORMAL_END);
        assertArrayEquals(bytes("2222"), p.getTrack2Data());
        assertEquals(0, p.getTrack1Data().length);

        p = swipe(4, MobileCommand.MSR_NORMAL_TRACK_3_HEADER, bytes("333"), MobileCommand.MSR_NORMAL_END);
        assertArrayEquals(bytes("333"), p.getTrack3Data());

        // 0x1C separates consecutive tracks, in track order.
        p = swipe(3, MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER, bytes("11"), fs, bytes("22"), MobileCommand.MSR_NORMAL_END);
        assertArrayEquals(bytes("11"), p.getTrack1Data());
        assertArrayEquals(bytes("22"), p.getTrack2Data());

        p = swipe(6, MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER, bytes("22"), fs, bytes("333"), MobileCommand.MSR_NORMAL_END);
        assertArrayEquals(bytes("22"), p.getTrack2Data());
        assertArrayEquals(bytes("333"), p.getTrack3Data());

        // Discards the earlier swipes' events so that the next get(0) belongs to this swipe.
        drained();
        p = swipe(7, MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER, bytes("1"), fs, bytes("22"), fs, bytes("333"), MobileCommand.MSR_NORMAL_END);
        assertArrayEquals(bytes("1"), p.getTrack1Data());
        assertArrayEquals(bytes("22"), p.getTrack2Data());
        assertArrayEquals(bytes("333"), p.getTrack3Data());
        // Each track's length fills one byte of the status: lengths 1, 2 and 3 give 1 + 512 +
        // 196608 = 197121.
        assertEquals(1 + 2 * 256 + 3 * 65536, ((DataEvent) drained().get(0)).getStatus());
    }

    @Test
    public void cardDataWithoutItsSeparatorsOrEndIsKept() {
        msr.getProperties().setTracksToRead(7);
        // Mask 7 with only one separator, mask 3 with none, and data without the end byte all stay
        // in their buffers.
        ByteBuffer oneSeparator = received(MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER, bytes("1"), new byte[]{0x1C}, bytes("22"), MobileCommand.MSR_NORMAL_END);
        dispatcher.dispatchForMSR(oneSeparator);
        msr.getProperties().setTracksToRead(3);
        ByteBuffer noSeparator = received(MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER, bytes("1122"), MobileCommand.MSR_NORMAL_END);
        dispatcher.dispatchForMSR(noSeparator);
        ByteBuffer noEnd = received(MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER, bytes("11"));
        dispatcher.dispatchForMSR(noEnd);
        assertTrue(oneSeparator.position() > 0 && noSeparator.position() > 0 && noEnd.position() > 0);
        // None of the three stores a track or queues an event.
        assertNull(msr.getProperties().getTrack1Data());
        assertTrue(drained().isEmpty());
    }

    private static byte[] encrypt(String track) throws Exception {
        // Encrypts with the key the reader shares with TripleDes. Inputs must be whole 8-byte
        // blocks, because of NoPadding.
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(READER_KEY, "DESede"));
        return cipher.doFinal(bytes(track));
    }

    @Test
    public void encryptedTracksBetweenSentinelsAreDecrypted() throws Exception {
        msr.getProperties().setDataEncryptionAlgorithm(2);
        byte[] track2 = encrypt(";4111111111111?=");
        // Mask 6 asks for tracks 2 and 3, but only track 2 arrives, so track 3 is stored as an
        // empty array.
        MSRProperties p = swipe(6, MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_HEADER, track2, MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_FOOTER);
        assertArrayEquals(track2, p.getTrack2EncryptedData());
        // The ciphertext's length is stored next to the ciphertext.
        assertEquals(16, p.getTrack2EncryptedDataLength());
        assertArrayEquals(bytes(";4111111111111?="), p.getTrack2Data());
        assertEquals(0, p.getTrack1Data().length);
        assertEquals(0, p.getTrack3Data().length);
        // Encrypted swipes report the decrypted lengths in the same per-track bytes: 16 for track
        // 2 gives 4096.
        assertEquals(16 * 256, ((DataEvent) drained().get(0)).getStatus());

        byte[] track1 = encrypt("%B4111^CARD/A?00");
        byte[] track3 = encrypt(";0123456789012?=");
        // Sentinel-wrapped tracks 1 and 3 follow each other directly, with no separator.
        p = swipe(7, MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK1_HEADER, track1, MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK1_FOOTER,
                MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_HEADER, track3, MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_FOOTER);
        assertArrayEquals(bytes("%B4111^CARD/A?00"), p.getTrack1Data());
        assertEquals(0, p.getTrack2Data().length);
        assertArrayEquals(bytes(";0123456789012?="), p.getTrack3Data());
    }

    @Test
    public void sentinelCardDataWithoutAnyTrackIsKeptAndDisabledReadersSendNoEvent() {
        msr.getProperties().setDataEncryptionAlgorithm(2);
        msr.getProperties().setTracksToRead(1);
        // A header without a footer leaves all 11 bytes in the buffer: 3 of header and 8 of data.
        ByteBuffer noFooter = received(MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK1_HEADER, bytes("12345678"));
        dispatcher.dispatchForMSR(noFooter);
        assertEquals(11, noFooter.position());

        msr.getProperties().setDataEncryptionAlgorithm(0);
        // A disabled reader still stores the track but queues no DataEvent.
        msr.getProperties().setDeviceEnabled(false);
        swipe(1, MobileCommand.MSR_NORMAL_TRACK_1_HEADER, bytes("B4"), MobileCommand.MSR_NORMAL_END);
        assertArrayEquals(bytes("B4"), msr.getProperties().getTrack1Data());
        assertTrue(drained().isEmpty());
    }
}
