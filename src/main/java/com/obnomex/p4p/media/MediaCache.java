package com.obnomex.p4p.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.util.FileUtil;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Process-wide holder of media catalogs and icon overlays; getInstance() returns null until
 * initialize() has run.
 */
public final class MediaCache {
	private static MediaCache instance;

	private HashMap<String, IconOverlay> iconsByName;
	private HashMap<String, IconOverlay> specialIconsByName;
	private Bitmap placeholderBitmap;
	private File dataDir;
	private File iconsDir;

	public MediaCache() {
		this.iconsByName = null;
		this.specialIconsByName = null;
	}

	public static MediaCache getInstance() {
		return instance;
	}

	public static void initialize(File dataDir) {
		instance = new MediaCache();
		instance.dataDir = dataDir;
		// Icons live in a sibling "icons" folder next to the data directory, so dataDir must have
		// a parent.
		instance.iconsDir = new File(dataDir.getParentFile(), "icons");
	}

	public final Bitmap getPlaceholderBitmap(int resource) {
		// The first decoded bitmap is kept; later calls return it even when a different resource
		// id is passed.
		if (placeholderBitmap == null) placeholderBitmap = BitmapFactory.decodeResource(App.getInstance().getResources(), resource);
		return placeholderBitmap;
	}

	// returns null if the catalog can not be read
	public static MediaCatalog readCatalog(File catalogDir) {
		try {
			String media = FileUtil.readText(new File(catalogDir, "media.json"));
			// A missing media.json is parsed as an empty object, so the catalog is still built.
			return MediaCatalog.parse(media == null ? "{}" : media, catalogDir);
		} catch (Throwable ignore) {
		}

		return null;
	}

	// returns null if the document has no media or the catalog can not be read
	public final MediaCatalog loadCatalog(PdfDocument pdfDocument) {
		try {
			if (!pdfDocument.hasMedia()) return null;
			// Each document's media lives in a subfolder named by its numeric id.
			File catalogDir = new File(dataDir, Integer.toString(pdfDocument.getId()));
			return MediaCatalog.parse(FileUtil.readText(new File(catalogDir, "media.json")), catalogDir);
		} catch (Throwable ignore) {
		}

		return null;
	}

	// icons.json is read once; the lookup is done in the special or regular icons per the flag, null if they can not be read
	public final IconOverlay getIcon(String icon, boolean special) {
		try {
			HashMap<String, IconOverlay> icons;

			// The maps are filled only once; if icons.json fails to parse they stay empty but
			// non-null, so it is not read again.
			if (iconsByName == null || specialIconsByName == null) {
				iconsByName = new HashMap<>();
				specialIconsByName = new HashMap<>();
				String iconsJson = FileUtil.readText(new File(iconsDir, "icons.json"));
				JSONArray iconArray = new JSONArray(iconsJson);

				for (int index = 0; index < iconArray.length(); index += 1) {
					IconOverlay ic = new IconOverlay(iconArray.getJSONObject(index), iconsDir);
					icons = ic.getDensity() == IconKind.TYPE_SPECIAL ? specialIconsByName : iconsByName;
					// Entries sharing a media type overwrite earlier ones, so the last one in the
					// array wins.
					icons.put(ic.getMediaType(), ic);
				}
			}

			// The special flag selects which map is consulted.
			IconOverlay theIcon = (special ? specialIconsByName : iconsByName).get(icon);

			return theIcon;
		} catch (Throwable ignore) {
		}

		return null;
	}

	public final File getIconsDir() {
		return iconsDir;
	}
}
