/*
 * Turns bytes received from a printer over a BLE link into JavaPOS events, which are queued on the
 * shared event queue. dispatch runs first: if the printer service records a pending direct-IO
 * command, the buffer is read as that command's reply; if the buffer holds the completion marker,
 * an OutputCompleteEvent is queued; anything else goes to dispatchForMSR. dispatchForMSR splits
 * card data into three tracks, stores them in the MSR properties and may queue a DataEvent.
 * isAutomaticStatusBack separately checks a four-byte status packet and tracks cover, paper and
 * drawer transitions. The buffer is cleared only when a message is consumed, so partial data stays
 * and keeps growing until a later call recognises it.
 */
package com.fenvilia.services.runnable;

import com.fenvilia.printer.MobileCommand;
import com.fenvilia.printer.PrinterCommand;
import com.fenvilia.printer.builder.TripleDes;
import com.fenvilia.services.cashdrawer.CashDrawerBaseService;
import com.fenvilia.services.cashdrawer.CashDrawerProperties;
import com.fenvilia.services.msr.MSRBaseService;
import com.fenvilia.services.msr.MSRProperties;
import com.fenvilia.services.posprinter.POSPrinterBaseService;
import com.fenvilia.services.posprinter.POSPrinterProperties;
import com.fenvilia.util.BXLUtility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;

import jpos.JposConst;
import jpos.MSRConst;
import jpos.POSPrinterConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import lombok.SneakyThrows;

public class ReadDataDispatchforBLE {
	private static final String TAG = ReadDataDispatchforBLE.class.getSimpleName();

	private final POSPrinterBaseService printerService;
	/**
	 * Receives every event produced here; the optional MSR and drawer services share it with the
	 * printer.
	 */
	private final BlockingQueue eventQueue;
	/**
	 * Holds the output ids; one id is taken per completion marker to build its
	 * OutputCompleteEvent.
	 */
	private final BlockingQueue responseQueue;
	/**
	 * Only checked for emptiness, to tell whether output was in progress when an error status
	 * arrived.
	 */
	private final BlockingQueue commandQueue;

	/**
	 * Latch shared by the cover, paper-empty and near-end errors, so at most one ErrorEvent is
	 * queued until the status returns to its initial value.
	 */
	private boolean coverErrorSent = false;
	/**
	 * Set when an error arrives while commands are queued; the next completion marker then queues
	 * no OutputCompleteEvent and resets it.
	 */
	private boolean outputCompletePending = false;
	/**
	 * Event number for DirectIOEvents; starts at 0 and grows by one per event.
	 */
	private int directIoSequence;

	/**
	 * These stay null until the setters run; a null MSR service makes card data be ignored, and a
	 * null drawer service skips drawer updates.
	 */
	private MSRBaseService msrService;
	private BlockingQueue msrDataQueue;
	private CashDrawerBaseService cashDrawerService;
	
	private static final int BUFFER_SIZE = 1024;

	public ReadDataDispatchforBLE(POSPrinterBaseService posPrinterService, BlockingQueue eventQueue,
			BlockingQueue responseQueue, BlockingQueue commandQueue) {
		this.printerService = posPrinterService;
		this.eventQueue = eventQueue;
		this.responseQueue = responseQueue;
		this.commandQueue = commandQueue;
	}
	
	// tracks are separated by the byte 0x1C
	private static byte[][] splitNormalTracks(int tracks, byte[] mergedData) {
		// tracks is a bit mask (1 = track 1, 2 = track 2, 4 = track 3); masks 5 and 0 have no
		// case, so they return null, as does data whose header or end marker does not match.
		byte[][] tracksData = null;
		
		switch (tracks) {
		case 1: // track 1
			// The payload lies between the header and the end marker; e.g. with a 2-byte header, a
			// 1-byte end and 10 bytes of data, track 1 gets bytes 2 to 8, which is 7 bytes.
			if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_1_HEADER, BXLUtility.copyOfRange(mergedData, 0, MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length)) &&
					BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(mergedData, mergedData.length - MobileCommand.MSR_NORMAL_END.length, mergedData.length))) {
				tracksData = new byte[3][];
				tracksData[0] = new byte[mergedData.length - MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length - MobileCommand.MSR_NORMAL_END.length];
				System.arraycopy(mergedData, MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length, tracksData[0], 0, tracksData[0].length);
				// Unread tracks are empty arrays, not null, so callers can read every slot's
				// length.
				tracksData[1] = new byte[0];
				tracksData[2] = new byte[0];
			}
			break;
			
		case 2: // track 2
			if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_2_HEADER, BXLUtility.copyOfRange(mergedData, 0, MobileCommand.MSR_NORMAL_TRACK_2_HEADER.length)) &&
					BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(mergedData, mergedData.length - MobileCommand.MSR_NORMAL_END.length, mergedData.length))) {
				tracksData = new byte[3][];
				tracksData[0] = new byte[0];
				tracksData[1] = new byte[mergedData.length - MobileCommand.MSR_NORMAL_TRACK_2_HEADER.length - MobileCommand.MSR_NORMAL_END.length];
				System.arraycopy(mergedData, MobileCommand.MSR_NORMAL_TRACK_2_HEADER.length, tracksData[1], 0, tracksData[1].length);
				tracksData[2] = new byte[0];
			}
			break;
			
		case 4: // track 3
			if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_3_HEADER, BXLUtility.copyOfRange(mergedData, 0, MobileCommand.MSR_NORMAL_TRACK_3_HEADER.length)) &&
					BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(mergedData, mergedData.length - MobileCommand.MSR_NORMAL_END.length, mergedData.length))) {
				tracksData = new byte[3][];
				tracksData[0] = new byte[0];
				tracksData[1] = new byte[0];
				tracksData[2] = new byte[mergedData.length - MobileCommand.MSR_NORMAL_TRACK_3_HEADER.length - MobileCommand.MSR_NORMAL_END.length];
				System.arraycopy(mergedData, MobileCommand.MSR_NORMAL_TRACK_3_HEADER.length, tracksData[2], 0, tracksData[2].length);
			}
			break;
			
		case 3: // tracks 1 and 2
			if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER, BXLUtility.copyOfRange(mergedData, 0, MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length)) &&
					BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(mergedData, mergedData.length - MobileCommand.MSR_NORMAL_END.length, mergedData.length))) {
				// The separator is searched only between the header and the end marker; if none is
				// found the frame is rejected and null is returned.
				final int sep = BXLUtility.linearSearch(mergedData, MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length, mergedData.length - MobileCommand.MSR_NORMAL_END.length, (byte) 28);
				if (sep < 0) {
					return tracksData;
				}
				tracksData = new byte[3][];
				// With a 2-byte header, a 1-byte end, 12 bytes and the separator at 6, track 1 is
				// bytes 2 to 5 and track 2 is 12 - 1 - 6 - 1 = 4 bytes starting at 7.
				tracksData[0] = new byte[sep - MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length];
				System.arraycopy(mergedData, MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length, tracksData[0], 0, tracksData[0].length);
				tracksData[1] = new byte[mergedData.length - MobileCommand.MSR_NORMAL_END.length - sep - 1];
				System.arraycopy(mergedData, sep + 1, tracksData[1], 0, tracksData[1].length);
				tracksData[2] = new byte[0];
			}
			break;
			
		case 6: // tracks 2 and 3
			if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER, BXLUtility.copyOfRange(mergedData, 0, MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length)) &&
					BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(mergedData, mergedData.length - MobileCommand.MSR_NORMAL_END.length, mergedData.length))) {
				final int sep = BXLUtility.linearSearch(mergedData, MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length, mergedData.length - MobileCommand.MSR_NORMAL_END.length, (byte) 28);
				if (sep < 0) {
					return tracksData;
				}
				tracksData = new byte[3][];
				tracksData[0] = new byte[0];
				tracksData[1] = new byte[sep - MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length];
				System.arraycopy(mergedData, MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length, tracksData[1], 0, tracksData[1].length);
				tracksData[2] = new byte[mergedData.length - MobileCommand.MSR_NORMAL_END.length - sep - 1];
				System.arraycopy(mergedData, sep + 1, tracksData[2], 0, tracksData[2].length);
			}
			break;
			
		case 7: // tracks 1, 2 and 3
			if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER, BXLUtility.copyOfRange(mergedData, 0, MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length)) &&
					BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(mergedData, mergedData.length - MobileCommand.MSR_NORMAL_END.length, mergedData.length))) {
				final int sep = BXLUtility.linearSearch(mergedData, MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length, mergedData.length - MobileCommand.MSR_NORMAL_END.length, (byte) 28);
				if (sep < 0) {
					return tracksData;
				}
				tracksData = new byte[3][];
				tracksData[0] = new byte[sep - MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length];
				System.arraycopy(mergedData, MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length, tracksData[0], 0, tracksData[0].length);
				
				// The second separator is searched after the first; if it is missing, the whole
				// result is dropped, even though track 1 was already filled.
				final int sep2nd = BXLUtility.linearSearch(mergedData, sep + 1, mergedData.length - MobileCommand.MSR_NORMAL_END.length, (byte) 28);
				if (sep2nd < 0) {
					tracksData = null;
				} else {
					tracksData[1] = new byte[sep2nd - sep - 1];
					System.arraycopy(mergedData, sep + 1, tracksData[1], 0, tracksData[1].length);
					tracksData[2] = new byte[mergedData.length - MobileCommand.MSR_NORMAL_END.length - sep2nd - 1];
					System.arraycopy(mergedData, sep2nd + 1, tracksData[2], 0, tracksData[2].length);
				}
			}
			break;
		}
		
		return tracksData;
	}
	
	/**
	 * Uses the same mask as splitNormalTracks. trackNumber is the first track whose sentinels are
	 * searched. trackCount is how many consecutive tracks are tried, for example mask 6 tries
	 * tracks 2 and 3.
	 */
	private static byte[][] splitSentinelTracks(int track, byte[] mergedData) {
		// Returns null for an unsupported mask or when no track's sentinel pair is found;
		// otherwise unfound tracks stay empty.
		byte[][] tracksData = null;
		int trackNumber;
		int trackCount;
		
		// trackNumber is a zero-based track index here, and the loop below walks trackCount tracks
		// upward from it.
		switch (track) {
		case 1: // track 1
			trackNumber = 0;
			trackCount = 1;
			break;
		
		case 2: // track 2
			trackNumber = 1;
			trackCount = 1;
			break;
			
		case 4: // track 3
			trackNumber = 2;
			trackCount = 1;
			break;	
		
		case 3: // tracks 1 and 2
			trackNumber = 0;
			trackCount = 2;
			break;
			
		case 6: // tracks 2 and 3
			trackNumber = 1;
			trackCount = 2;
			break;		
		
		case 7: // tracks 1, 2 and 3
			trackNumber = 0;
			trackCount = 3;
			break;	
			
		default:
			return tracksData;
		}
		
		// Every slot starts empty so that skipped tracks read as zero length.
		tracksData = new byte[3][];
		for (int i = 0; i < tracksData.length; i++) {
			tracksData[i] = new byte[0];
		}
		
		byte[] header = null;
		byte[] footer = null;
		
		
		// Moves past each footer that is found, so a later track is only searched for after the
		// earlier track ends.
		int startIndex = 0;
		boolean success = false;
		for (int i = 0; i < trackCount; i++) {
			switch (trackNumber) {
			case 0:
				// dispatch track 1
				header = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK1_HEADER;
				footer = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK1_FOOTER;
				break;
			
			case 1:
				// dispatch track 2
				header = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_HEADER;
				footer = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_FOOTER;
				break;
			case 2:
				// dispatch track 3
				header = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_HEADER;
				footer = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_FOOTER;
				break;
			}
			// Incremented before the searches so that a continue still moves on to the next track;
			// the result slot is therefore trackNumber - 1.
			trackNumber++;
			final int headerIndex = BXLUtility.linearSearch(mergedData, startIndex, mergedData.length, header);
			// A missing header skips only this track; the next track is searched from the same
			// startIndex.
			if (headerIndex < 0) {
				continue;
			}
			final int footerIndex = BXLUtility.linearSearch(mergedData, headerIndex + footer.length, mergedData.length, footer);
			// A header without a footer stops the loop, but tracks already found are kept.
			if (footerIndex < 0) {
				break;
			}
			
			tracksData[trackNumber - 1] = BXLUtility.copyOfRange(mergedData, headerIndex + header.length, footerIndex);
			startIndex = footerIndex + footer.length;
			success = true;
		}
		
		// E.g. mask 7 with only track 2's sentinels: track 1 is skipped, track 2 is filled, track
		// 3 is skipped, giving {empty, data, empty}; null only when no track matched.
		if (!success) {
			tracksData = null;
		}

		return tracksData;
	}
	
	/**
	 * SneakyThrows lets InterruptedException from the blocking put and take escape without being
	 * declared.
	 */
	@SneakyThrows
	public void dispatch(ByteBuffer buffer) {
		// A positive value means the next reply belongs to a direct-IO request; it is reset before
		// handling, so only this one buffer is read as that reply, even when an early return below
		// leaves the buffer uncleared.
		final int directIOCommand = printerService.getDirectIOCommand();
		
		DirectIOEvent directIOEvent;
		
		if (directIOCommand > 0) {
			printerService.setDirectIOCommand(0);
			switch (directIOCommand) {
			case 1: // firmware version
				// Every byte buffered so far, from 0 to position, becomes the event's object data.
				directIOEvent = new DirectIOEvent(printerService, directIoSequence++, 0, BXLUtility.copyOfRange(buffer.array(), 0, buffer.position()));
				eventQueue.put(directIOEvent);
				// flush buffer
				buffer.clear();
				break;

			case 2: // battery status
				// The reply must start with the expected header and its last byte must be 0; the
				// byte at index 2 becomes the event's numeric data.
				if (!BXLUtility.equals(buffer.array(), MobileCommand.BATTERY_STATUS_RESPONSE_HEADER, MobileCommand.BATTERY_STATUS_RESPONSE_HEADER.length)) {
					return;
				}
				if (buffer.get(buffer.position()-1) != 0x00) {
					return;
				}
				directIOEvent = new DirectIOEvent(printerService, directIoSequence++, buffer.get(2), null);
				eventQueue.put(directIOEvent);
				// flush buffer
				buffer.clear();					
				break;
				
			case 3: // memory switch start setting
				final byte[] data = BXLUtility.copyOfRange(buffer.array(), 0, buffer.position());
				// Only an exact match is consumed; any other content stays in the buffer.
				if (BXLUtility.equals(data, MobileCommand.MEMORY_SWITCH_START_SETTING_RESPONSE)) {
					// flush buffer
					buffer.clear();
				}
				break;
				
			// Unknown commands leave the buffer untouched.
			default:
				break;
			}
		} else {
			// a response containing "_BIXOLON" completes a pending output request
			final String response = new String(buffer.array(), 0, buffer.position()).trim();
			// Data without the marker is treated as possible card data.
			if (response.indexOf("_BIXOLON") < 0) {
				dispatchForMSR(buffer);
				return;
			} else {
				if (!outputCompletePending) {
					// Blocks until an output id is available; when an error set
					// outputCompletePending, no id is taken and no event is queued for this
					// marker.
					eventQueue.put(new OutputCompleteEvent(printerService, (Integer) responseQueue.take()));
				}
				outputCompletePending = false;
				
				// flush buffer
				buffer.clear();
			}
		}
	}
	
	/**
	 * Reads with absolute get, so the buffer's position is unchanged; returns true when the first
	 * four bytes form a valid status packet, even when no state changed.
	 */
	@SneakyThrows
	public boolean isAutomaticStatusBack(ByteBuffer buffer, int bytesReceived) {
		final byte[] pstate = new byte[bytesReceived];
		 	
		for (int i = 0; i < bytesReceived; i++) {
			pstate[i] = buffer.get(i);
		}		
		
		// Shorter data cannot be a status packet; bytes past the fourth are ignored.
		if (bytesReceived < 4) {
			return false;
		}
		
		// Fixed bits must match: byte 0 needs bits 0, 1 and 7 clear and bit 4 set, byte 1 needs
		// bits 0, 1 and 7 clear, byte 2 needs its high nibble clear, and byte 3 must be 0x0F; e.g.
		// 10 00 00 0F passes and 11 00 00 0F fails.
		if ((pstate[0] & 0x01) != 0x00 || (pstate[0] & 0x02) != 0x00 || 
				(pstate[0] & 0x10) != 0x10 || (pstate[0] & 0x80) != 0x00 ||
				(pstate[1] & 0x01) != 0x00 || (pstate[1] & 0x02) != 0x00 || (pstate[1] & 0x80) != 0x00 ||
				(pstate[2] & 0x10) != 0x00 || (pstate[2] & 0x20) != 0x00 || (pstate[2] & 0x40) != 0x00 || (pstate[2] & 0x80) != 0x00 ||
				pstate[3] != 0x0F) {
			return false;
		}
		
		// A status equal to the initial value re-arms the latch, so the next error can queue an
		// ErrorEvent again.
		if (pstate[0] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[0] &&
				pstate[1] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[1] &&
				pstate[2] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[2] &&
				pstate[3] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[3])
		{
			coverErrorSent = false;
		}

		// The properties hold the last known state, so events are queued only on transitions and
		// not on every packet.
		POSPrinterProperties properties = (POSPrinterProperties) printerService.getProperties();
		
		// achieve the cover open status (Printer)
		if (!properties.isCoverOpen() && ((pstate[0] & 0x20) == 0x20)) {
			properties.setCoverOpen(true);
			// set the state (error)
			properties.setState(JposConst.JPOS_S_ERROR);
			// cover open
			eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_COVER_OPEN));
			// Queued commands mean output was in progress, so it is marked as interrupted and its
			// completion event is later suppressed.
			if (!commandQueue.isEmpty()) {
				outputCompletePending = true;
				if (!coverErrorSent) {
					// send an error event
					coverErrorSent = true;
					eventQueue.put(new ErrorEvent(printerService, JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN, 0, JposConst.JPOS_ER_RETRY));
				}
			}
		} else if (properties.isCoverOpen() && ((pstate[0] & 0x20) != 0x20)) {
			properties.setCoverOpen(false);
			// set the state (idle)
			properties.setState(JposConst.JPOS_S_IDLE);
			// cover closed
			eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_COVER_OK));
		}
		// Captured after the cover update; it decides which near-end branch runs below.
		final boolean isCoverOpen = properties.isCoverOpen();
		// achieve the paper empty status (Receipt)
		if (!properties.isRecEmpty() && ((pstate[2] & 0x0C) == 0x0C)) {
			properties.setRecEmpty(true);
			// set the state (error)
			properties.setState(JposConst.JPOS_S_ERROR);
			// receipt paper empty
			eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_EMPTY));
			if (!commandQueue.isEmpty()) {
				outputCompletePending = true;
				if (!coverErrorSent) {
					// send an error event
					coverErrorSent = true;
					eventQueue.put(new ErrorEvent(printerService, JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, 0, JposConst.JPOS_ER_RETRY));
				}
			}
		} else if (properties.isRecEmpty() && ((pstate[2] & 0x0C) != 0x0C)) {
			properties.setRecEmpty(false);
			// set the state (idle)
			properties.setState(JposConst.JPOS_S_IDLE);
			// receipt paper ok
			eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_PAPEROK));
		}


		// achieve the near-end status (Receipt)
		if (isCoverOpen) {
			// Near end needs both bits 0 and 1 of byte 2; while the cover is open, only the state
			// and a status event change, with no ErrorEvent.
			if (!properties.isRecNearEnd() && ((pstate[2] & 0x03) == 0x03)) {
				properties.setRecNearEnd(true);
				// set the state (error)
				properties.setState(JposConst.JPOS_S_ERROR);
				// receipt paper near end
				eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
			} else if (properties.isRecNearEnd() && ((pstate[2] & 0x03) != 0x03)) {
				properties.setRecNearEnd(false);
				// set the state (idle)
				properties.setState(JposConst.JPOS_S_IDLE);
				// Leaving near end is reported as paper OK, the same event as leaving the empty
				// state.
				eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_PAPEROK));
			}
		} else {
			if (!properties.isRecNearEnd() && ((pstate[2] & 0x03) == 0x03)) {
				properties.setRecNearEnd(true);
				// set the state (error)
				properties.setState(JposConst.JPOS_S_ERROR);
				eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
				// With the cover closed, a near-end transition during output can also queue an
				// ErrorEvent through the shared latch.
				if (!commandQueue.isEmpty()) {
					outputCompletePending = true;
					if (!coverErrorSent) {
						// send an error event
						coverErrorSent = true;
						eventQueue.put(new ErrorEvent(printerService, JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, 0, JposConst.JPOS_ER_RETRY));
					}
				}
			} else if (properties.isRecNearEnd() && ((pstate[2] & 0x03) != 0x03)) {
				properties.setRecNearEnd(false);
				// set the state (idle)
				properties.setState(JposConst.JPOS_S_IDLE);
				eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_PAPEROK));
			}
		}

		// Bit 2 of byte 0 is the drawer state; only the drawer property is updated, and no event
		// is queued.
		if (cashDrawerService != null) {
			final CashDrawerProperties cdProperties = (CashDrawerProperties) cashDrawerService.getProperties();
			
			// achieve the auto status back
			if (!cdProperties.isDrawerOpened() && ((pstate[0] & 0x04) == 0x04)) {
				cdProperties.setDrawerOpened(true);
			} else if (cdProperties.isDrawerOpened() && ((pstate[0] & 0x04) != 0x04)) {
				cdProperties.setDrawerOpened(false);
			}
		}
		return true;
	}

	/**
	 * Reads card data from the buffer, stores the tracks in the MSR properties and may queue a
	 * DataEvent; the buffer is cleared only when data was recognised.
	 */
	@SneakyThrows
	public void dispatchForMSR(ByteBuffer buffer) {
		// The buffer is left as it is, so card bytes keep accumulating.
		if (msrService == null) {
			// ignore as we are not attached
			return;
		}

		if (buffer.position() == 4) {
			// Byte 1 is masked with 0xff because the byte is signed and 0x80 reads as -128; a
			// matching 4-byte packet is passed raw to the MSR queue.
			if ((buffer.get(0) == 0x37) && ((buffer.get(1) & 0x000000ff) == 0x80) && 
					(buffer.get(2) >= 0x41) && (buffer.get(2) <= 0x48) && (buffer.get(3) == 0x00)) {
				msrDataQueue.put(BXLUtility.copyOfRange(buffer.array(), 0, buffer.position()));
				// flush buffer
				buffer.clear();
			}
		}

		byte[][] tracksData = null;

		final MSRProperties msrProperties = (MSRProperties) msrService.getProperties();

		// Encrypted data is framed by multi-byte sentinels; the raw tracks are stored as encrypted
		// data and the TripleDes.decrypt results as track data.
		if (msrProperties.getDataEncryptionAlgorithm() == MSRConst.MSR_DE_3DEA_DUKPT) {
			// encrypted track data framed by multi-byte sentinels
			final byte[] dataFromCard = BXLUtility.copyOfRange(buffer.array(), 0, buffer.position());

			tracksData = splitSentinelTracks(msrProperties.getTracksToRead(), dataFromCard);

			if (tracksData != null) {
				// Cleared only when at least one track was found, so an incomplete frame waits for
				// more bytes.
				buffer.clear(); // flush the buffer

				msrProperties.setTrack1EncryptedDataLength(tracksData[0].length);
				msrProperties.setTrack2EncryptedDataLength(tracksData[1].length);
				msrProperties.setTrack3EncryptedDataLength(tracksData[2].length);

				msrProperties.setTrack1EncryptedData(tracksData[0]);
				msrProperties.setTrack2EncryptedData(tracksData[1]);
				msrProperties.setTrack3EncryptedData(tracksData[2]);

				// Empty tracks are stored as they are, without a decrypt call.
				if (tracksData[0].length > 0) {
					msrProperties.setTrack1Data(TripleDes.decrypt(tracksData[0]));
				} else {
					msrProperties.setTrack1Data(tracksData[0]);
				}
				if (tracksData[1].length > 0) {
					msrProperties.setTrack2Data(TripleDes.decrypt(tracksData[1]));
				} else {
					msrProperties.setTrack2Data(tracksData[1]);
				}
				if (tracksData[2].length > 0) {
					msrProperties.setTrack3Data(TripleDes.decrypt(tracksData[2]));
				} else {
					msrProperties.setTrack3Data(tracksData[2]);
				}
			} else {
				// No track was found, so there is no event and the buffer keeps its bytes.
				tracksData = null;
				return;
			}
		} else {	// NORMAL DATA
			// Plain data must fully match the header and end framing for the selected mask, or
			// nothing is stored.
			tracksData = splitNormalTracks(msrProperties.getTracksToRead(), BXLUtility.copyOfRange(buffer.array(), 0, buffer.position()));
			if (tracksData != null) {
				buffer.clear(); // flush the buffer
				msrProperties.setTrack1Data(tracksData[0]);
				msrProperties.setTrack2Data(tracksData[1]);
				msrProperties.setTrack3Data(tracksData[2]);
			}
		}
		
		if (msrProperties.isDataEventEnabled() && tracksData != null) {
			// The status packs the three track lengths into bytes 0 to 2, read back as a
			// little-endian int; e.g. lengths 76, 37 and 0 give 76 + 37 * 256 = 9548, and a length
			// over 255 keeps only its low 8 bits.
			final ByteBuffer bb = ByteBuffer.allocate(4);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.put( (byte) tracksData[0].length);
			bb.put( (byte) tracksData[1].length);
			bb.put( (byte) tracksData[2].length);
			bb.put( (byte) 0x00);
	
			// Needs the device to be enabled as well as data events.
			if (msrProperties.isDeviceEnabled() && msrProperties.isDataEventEnabled()) {
				this.eventQueue.put(new DataEvent(msrService, bb.getInt(0)));
			}
		}
	}

	/**
	 * Once set, status packets also update this drawer's opened flag; passing null stops that.
	 */
	public synchronized void setCashDrawerService(CashDrawerBaseService cashDrawerService) {
		this.cashDrawerService = cashDrawerService;
	}

	/**
	 * The service and its queue are set together; the queue receives the raw 4-byte MSR packets
	 * found in dispatchForMSR.
	 */
	public synchronized void setMSRService(MSRBaseService msrService, BlockingQueue msrDataQueue) {
		this.msrService = msrService;
		this.msrDataQueue = msrDataQueue;
	}
	
	
}
