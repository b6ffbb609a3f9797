/*
 * Models one row of an issue list. A row may be a layout placeholder, a named item being
 * downloaded, a date header, or an entry built from a bookmark record or a result entry. Each
 * shape sets a status and a long key: the top byte of the key separates the shapes, and the lower
 * 56 bits carry a time, page, position or hash. Getters fall back from the download to the source
 * record, and isDownloaded and isAvailable replace the download by asking TmgsManager.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;

import com.obnomex.R;
import com.obnomex.base.App;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public final class IssueItem
{
	protected BookmarkRecord source;
	protected ResultEntry download;

	protected Date date;

	protected String description;
	protected String title;
	protected String subtitle;

	protected DownloadStatus status;
	protected long key;

	protected int issueIndex;

	protected String name;

	protected IssueItem(long key)
	{
		// A key equal to neither layout id leaves the status null and the key at 0.
		if (key == R.layout.tmgs_issue_dynamic_row)
		{
			status = DownloadStatus.AVAILABLE;
			this.key = System.currentTimeMillis();
		}
		else if (key == R.layout.tmgs_issue_fixed_row)
		{
			status = DownloadStatus.FREE;
			this.key = key;
		}
	}

	public IssueItem(final String name, final String title, final String subtitle, final String description)
	{
		this.name = name;

		status = DownloadStatus.DOWNLOADING;
		this.title = title;
		this.subtitle = subtitle;
		this.description = description;
	}

	protected IssueItem(Date dateOption)
	{
		status = DownloadStatus.HEADER;
		date = dateOption;

		final long time = dateOption.getTime();

		// the highest byte of a key holds the item type
		key = 0xb700000000000000L | (time & 0x00ffffffffffffffL);
	}

	public final String getName()
	{
		return name;
	}

	public final void setSource(BookmarkRecord source)
	{
		this.source = source;

		date = source.getReleaseDate();

		// When setDownload calls this method, issueIndex has not been set there yet, and
		// setDownload overwrites this key afterwards.
		long key = issueIndex;

		key <<= 32;
		key |= this.source.getArticleId().hashCode();

		this.key = 0xa700000000000000L | (key & 0x00ffffffffffffffL);
	}

	public final void setDownload(ResultEntry remote)
	{
		download = remote;

		if (download.getRequest() == null)
		{
			date = download.getSource().getReleaseDateFull();

			title = App.getInstance().getString(R.string.issue_title_format, download.getPosition());
		}
		else
		{
			setSource(remote.getRequest());
		}

		issueIndex = download.getStartPage();

		// Example: with page 5 and position 3, the low 38 bits hold (5 << 12) | 3 = 20483, and the
		// timestamp fills the bits above them.
		long key = download.getTimestamp();

		key <<= 26;
		key |= issueIndex & 0x03ffffff;
		key <<= 12;
		key |= download.getPosition() & 0xfff;

		// For unlisted kinds the key keeps its top bits and the status stays unchanged.
		switch (download.getKind())
		{
			case ActionType.BOOKMARK:
			{
				key &= 0x00ffffffffffffffL;
				key |= 0xc700000000000000L;

				status = DownloadStatus.PARTIAL;

				break;
			}
			case ActionType.CUT_OUT:
			{
				key &= 0x00ffffffffffffffL;
				key |= 0xc800000000000000L;

				status = DownloadStatus.LOCAL;

				break;
			}
			case ActionType.AV_BOOKMARK:
			{
				key &= 0x00ffffffffffffffL;
				key |= 0xa700000000000000L;

				status = DownloadStatus.CLOUD;

				break;
			}
		}

		this.key = key;
	}

	private List<String> fileUrls = null;

	public final void setFileUrls(List<String> fileUrls)
	{
		this.fileUrls = fileUrls;
	}

	public final Date getDate()
	{
		return date;
	}

	public final String getTitle()
	{
		return title;
	}

	public final String getSubtitle()
	{
		return subtitle;
	}

	public final String getDescription()
	{
		return description;
	}

	public final long getKey()
	{
		return key;
	}

	public final DownloadStatus getStatus()
	{
		return status;
	}

	public final String getSourceName()
	{
		if (download != null)
		{
			if (download.getSource() != null)
			{
				return download.getSource().getName();
			}

			if (download.getRequest() != null)
			{
				return download.getRequest().getTopic().getName();
			}
		}

		return (source == null || source.getTopic() == null ? "" : source.getTopic().getName());
	}

	public final BookmarkRecord getSource()
	{
		return source;
	}

	public final ResultEntry getDownload()
	{
		return download;
	}

	public static Comparator<IssueItem> DATE_ORDER = new IssueDateComparator();

	public final boolean isDownloaded()
	{
		// Only items in DOWNLOADING status look up a bookmark, and the lookup replaces download as
		// a side effect.
		if (status != DownloadStatus.DOWNLOADING)
		{
			return false;
		}

		download = TmgsManager.getInstance().findBookmark(source);

		return download != null;
	}

	public final boolean isAvailable()
	{
		if (status != DownloadStatus.DOWNLOADING)
		{
			return false;
		}

		download = TmgsManager.getInstance().findBookmark(source);

		if (download == null)
		{
			download = TmgsManager.getInstance().fetchItem(source);
		}
		else
		{
			// When saveItem reports true, download is cleared and the method returns false.
			if (TmgsManager.getInstance().saveItem(download))
			{
				download = null;
			}
		}

		return download != null;
	}

	public final int getIssueIndex()
	{
		if (download != null)
		{
			return download.getStartPage();
		}

		if (source != null)
		{
			return source.getDocumentId();
		}

		return -1;
	}

	public final String getFilePath()
	{
		// The order of preference is the first listed file URL, then the query if it names an
		// existing local file, then the source name. A query that throws while being parsed is
		// returned as is.
		if (fileUrls != null && !fileUrls.isEmpty())
		{
			return fileUrls.get(0);
		}
		else if (download != null)
		{
			if (download.getQuery() != null)
			{
				try
				{
					final Uri uri = Uri.parse(download.getQuery());

					final File file = uri != null ? new File(uri.getPath()) : null;

					if (file != null && file.exists())
					{
						return download.getQuery();
					}

					if (download.getSourceName() != null)
					{
						return download.getSourceName();
					}
				}
				catch (Exception e)
				{
					return download.getQuery();
				}
			}
			else if (download.getSourceName() != null)
			{
				return download.getSourceName();
			}
		}

		return null;
	}

	public final String getCategory()
	{
		if (source != null && source.getTopic() != null)
		{
			return source.getTopic().getPdfUpdateStamp();
		}

		switch (status)
		{
			case DOWNLOADING:
			{
				if (source != null && source.getTopic() != null)
				{
					return source.getTopic().getPdfUpdateStamp();
				}

				break;
			}
			// These statuses are set only in setDownload, right after download is assigned, so
			// download is not null here.
			case PARTIAL:
			case LOCAL:
			case CLOUD:
			{
				return (download.getLabel());
			}
			default:
				break;
		}

		return "";
	}
}
