/*
 * Serialises the manager's per-document map and flat item list into two numbered blocks of a
 * BlockFileStore, and rebuilds both from those blocks. Block 1 holds an int document count, then
 * for each document its id, an item count and one UTF string of item JSON per item. Block 2 holds
 * an item count followed by the item JSON strings. Writing fills both blocks before the base class
 * write, while reading lets the base class load first and then parses the blocks; both methods are
 * synchronized and turn any exception into false.
 */
package com.obnomex.audio.content;

import com.obnomex.audio.media.MediaItem;
import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.media.MediaCache;
import com.obnomex.p4p.media.MediaCatalog;
import com.obnomex.util.BlockFileStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class ContentCache extends BlockFileStore
{
    final AudioContentManager manager;

    public ContentCache(final AudioContentManager manager, final String cacheKey, final byte[] cacheId) {
        super(cacheKey, cacheId);
        this.manager = manager;
    }

    @Override
    public final synchronized boolean writeCache() {
        try {
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            final DataOutputStream data = new DataOutputStream(stream);
            data.writeInt(this.manager.itemsByDocument.size());
            for (final Integer key : this.manager.itemsByDocument.keySet()) {
                data.writeInt(key.intValue());
                final List<AudioItem> l = this.manager.itemsByDocument.get(key);
                // Null and empty lists are both written as count 0, and readCache drops documents
                // with no items, so such documents do not come back after a reload.
                if (l == null || l.size() == 0) {
                    data.writeInt(0);
                }
                else {
                    data.writeInt(l.size());
                    for (final AudioItem a : l) {
                        // writeUTF only accepts strings whose modified UTF-8 form fits in 65535
                        // bytes; a longer item JSON throws, and the whole write returns false.
                        data.writeUTF(a.toJson().toString());
                    }
                }
            }
            this.putBlock(1, stream.toByteArray());

            final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            final DataOutputStream outData = new DataOutputStream(outStream);

            if (this.manager.items == null || this.manager.items.size() == 0) {
                outData.writeInt(0);
            }
            else {
                outData.writeInt(this.manager.items.size());
                for (final MediaItem i : this.manager.items) {
                    outData.writeUTF(i.toJson().toString());
                }
            }

            this.putBlock(2, outStream.toByteArray());

            return super.writeCache();
        }
        catch (final Throwable t) {
            return false;
        }
    }

    @Override
    public final synchronized boolean readCache() {
        // When the base store cannot be read, the manager's current map and list are left
        // untouched.
        if (!super.readCache()) {
            return false;
        }

        try {
            byte[] key = this.getBlock(1);
            if (key != null) {
                // The map is cleared before parsing, so a failure partway leaves only the
                // documents read so far, and the method returns false.
                this.manager.itemsByDocument.clear();

                final DataInputStream data = new DataInputStream(new ByteArrayInputStream(key));
                final int docCount = data.readInt();
                for (int i = 0; i < docCount; i++) {
                    final int docId = data.readInt();

                    // The document is looked up in the current bundle first and in the archive
                    // store second, the same order P4PMediaBrowserService uses.
                    PdfDocument doc = null;
                    if (App.getInstance().getAppState() != null && App.getInstance().getAppState().getBundle() != null) {
                        doc = App.getInstance().getAppState().getBundle().getDocumentById(docId);
                    }

                    if (doc == null && App.getInstance().getArchStore() != null) {
                        doc = App.getInstance().getArchStore().getIssue(docId);
                    }

                    final MediaCatalog docCatalog =  MediaCache.getInstance().loadCatalog(doc);
                    // A fresh resolver is built from the document's media catalog and shared by
                    // every item of that document.
                    final P4PAudioItemContentResolver contentResolver = new P4PAudioItemContentResolver(docCatalog, doc.getId());

                    final List<AudioItem> documentItems  = new ArrayList<>();
                    final int itemCount = data.readInt();

                    for (int iCount = 0; iCount < itemCount; iCount++) {
                        final String json = data.readUTF();
                        final JSONObject jObj = new JSONObject(json);
                        final AudioItem aItem = new AudioItem(jObj, doc, contentResolver);
                        documentItems.add(aItem);
                    }

                    if (documentItems.size() > 0) {
                        this.manager.itemsByDocument.put(docId, documentItems);
                    }
                }
            }

            final byte[] items = this.getBlock(2);
            if (items != null) {
                // Flat items are rebuilt from their JSON alone, without a document or resolver,
                // unlike the per-document items above.
                this.manager.items = new ArrayList<MediaItem>();

                final DataInputStream data = new DataInputStream(new ByteArrayInputStream(items));
                final int docCount = data.readInt();

                for (int iCount = 0; iCount < docCount; iCount++) {
                    final String json = data.readUTF();
                    final JSONObject jObj = new JSONObject(json);
                    final AudioItem aItem = new AudioItem(jObj);
                    this.manager.items.add(aItem);
                }
            }

            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }
}
