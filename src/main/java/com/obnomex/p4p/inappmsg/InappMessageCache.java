/*
 * Keeps an in-memory list of in-app messages with a capacity limit, ordered highest message id
 * first, and persists the list through the inherited store as one block. addMessage evicts the
 * lowest ids and deletes their directories before it appends the new message. save serializes the
 * list into block 1 before it delegates to the base save. load reverses that, but only after the
 * base load succeeds. The query methods filter the same list by its confirmed and synced flags,
 * and only save and load are synchronized.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.util.FileUtil;
import com.obnomex.util.PersistentStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class InappMessageCache extends PersistentStore
{
	private List<InappMessage> messages = new ArrayList<InappMessage>();
	/**
	 * The limit is enforced only in addMessage, so load can restore more entries than this.
	 */
	private final int capacity;

	static final Comparator<InappMessage> byPriority = new PriorityComparator();

	InappMessageCache(String cacheFile, byte[] cacheKey, int capacity)
	{
		super(cacheFile, cacheKey);
		setEnabled(true);
		this.capacity = capacity;
	}

	final void addMessage(InappMessage withMessage)
	{
		// Evict the messages with the lowest id until there is room for the new one
		while ((messages.size() + 1) > capacity)
		{
			InappMessage candidate = null;
			for (InappMessage message : messages)
			{
				if (candidate == null || candidate.getMessageId() > message.getMessageId())
					candidate = message;
			}
			if (candidate != null)
			{
				messages.remove(candidate);
				// The message's directory goes from disk along with the list entry, so an evicted
				// message leaves nothing stored behind.
				FileUtil.deleteTree(candidate.getMessageDir(), true);
			}
		}
		messages.add(withMessage);
		// The list is sorted again after every add so it stays highest id first, e.g. ids 7 and 3
		// plus a new 5 give 7, 5, 3.
		Collections.sort(messages, byPriority);
	}

	@Override
	public final synchronized boolean save()
	{
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(buffer);
			// The layout is a count int followed by each message's own serialization, and load
			// reads it back in the same order.
			data.writeInt(messages.size());

			for (InappMessage message : messages)
				message.writeTo(data);

			// The list is stored as block 1, the same block that load reads.
			putBlock(1, buffer.toByteArray());

			return super.save();
		}
		catch (Throwable error)
		{
		}
		// Any write error is swallowed and reported only as false.
		return false;
	}

	@Override
	public final synchronized boolean load()
	{
		// The list is cleared first, so a failed base load leaves an empty list rather than stale
		// entries.
		messages.clear();
		if (!super.load())
			return false;
		try
		{
			byte[] content = getBlock(1);
			// A missing block counts as nothing saved yet, and gives an empty but successful load.
			if (content != null)
			{
				DataInputStream data = new DataInputStream(new ByteArrayInputStream(content));
				int count = data.readInt();
				for (int i = 0; i < count; i++)
				{
					InappMessage message = new InappMessage(data);
					messages.add(message);
				}
			}
			Collections.sort(messages, byPriority);
			return true;
		}
		catch (Throwable error)
		{
		}
		// An unreadable block returns false, and any messages read before the error stay in the
		// list.
		return false;
	}

	final boolean containsMessage(InappMessage taskMessage)
	{
		// Membership uses InappMessage.equals.
		return messages.contains(taskMessage);
	}

	final List<InappMessage> getActiveMessages()
	{
		List<InappMessage> actives = new ArrayList<InappMessage>();
		for (InappMessage message : messages)
		{
			// Active means not yet confirmed.
			if (message.isConfirmed())
				continue;
			actives.add(message);
		}
		return actives;
	}

	final boolean touchMessage(InappMessage taskMessage)
	{
		int idx = messages.indexOf(taskMessage);
		if (idx < 0)
			return false;
		InappMessage message = messages.get(idx);
		// Only messages with a resend interval are moved. The stored instance is replaced by the
		// passed-in one at the end of the list, which stays out of priority order until the next
		// sort.
		if (message.getResendAfterHours() > 0)
		{
			messages.remove(idx);
			messages.add(taskMessage);
		}
		else
			return false;
		return true;
	}

	final List<InappMessage> getReadyMessages()
	{
		List<InappMessage> pending = new ArrayList<InappMessage>();
		for (InappMessage message : messages)
		{
			// Ready means confirmed but not yet synced.
			if (!message.isConfirmed() || message.isSynced())
				continue;
			pending.add(message);
		}
		return pending;
	}

	final List<InappMessage> getMessages()
	{
		// Returns the live list, not a copy, so changes made by the caller reach what save writes.
		return messages;
	}

	@Override
	public final void reset()
	{
		// Starts a fresh list, then persists that empty state. Message directories on disk are not
		// touched here.
		messages = new ArrayList<InappMessage>();
		save();
	}
}
