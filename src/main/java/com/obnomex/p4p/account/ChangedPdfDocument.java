/*
 * Merges two copies of one document, keeping the newer content and flagging which parts differ.
 * The two-argument constructor compares the PDF, media JSON and media timestamps in turn, copies
 * from the newer side and sets the matching flags. The one-argument constructor copies without
 * setting any flag. hasChanged reports the combined flag until resetChanged clears all four.
 */
package com.obnomex.p4p.account;

public final class ChangedPdfDocument extends PdfDocument {
	
	protected boolean pdfChanged = false;
	protected boolean zipNameChanged = false;
	protected boolean mediaChanged = false;
	protected boolean changed = false;
	
	
	public ChangedPdfDocument(PdfDocument doc) {
		copyFrom(doc);
	}
	
	
	public ChangedPdfDocument(PdfDocument doc1, PdfDocument doc2) {
		long diff;
		
		// The difference is doc1 minus doc2 in milliseconds. With doc1 at 2000 and doc2 at 1000 it
		// is 1000, so doc1's fields are copied and changed and pdfChanged are set.
		diff = doc1.getPdfUpdate().getTime() - doc2.getPdfUpdate().getTime();
		if (diff != 0) {
			changed = true;
			pdfChanged = true;
			//zipNameChanged not true
			if (diff <= 0) { // doc2 is newer
				copyFrom(doc2);
			} else { // doc1 is newer
				copyFrom(doc1);
			}
		} else { // same pdf update
			// prefer the document that has a release date string
			if (doc1.mReleaseDateFullStr == null) {
				copyFrom(doc2);
			} else {
				copyFrom(doc1);
			}
		}

		// Runs after copyFrom, so the newer media timestamps override whatever the chosen copy
		// held.
		diff = doc1.mediaJsonUpdate.getTime() - doc2.mediaJsonUpdate.getTime();
		if (diff != 0) {
			changed = true;
			mediaChanged = true;
			if (diff > 0) {
				mediaJsonUpdate = doc1.mediaJsonUpdate;
			} else {
				mediaJsonUpdate = doc2.mediaJsonUpdate;
			}
		}
		
		diff = doc1.mediaUpdate.getTime() - doc2.mediaUpdate.getTime();
		if (diff != 0) {
			changed = true;
			mediaChanged = true;
			if (diff > 0) {
				mediaUpdate = doc1.mediaUpdate;
				mMediaSize = doc1.mMediaSize;
			} else {
				mediaUpdate = doc2.mediaUpdate;
				mMediaSize = doc2.mMediaSize;
			}
		}
	}
	
	
	public final boolean hasChanged() {
		return changed;
	}
	
	public final void resetChanged() {
		changed = false;
		pdfChanged = false;
		zipNameChanged = false;
		mediaChanged = false;
	}
}
