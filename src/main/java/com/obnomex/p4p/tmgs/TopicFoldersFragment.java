/*
 * Dialog that removes the topic whose key arrives in the fragment arguments. It dismisses itself
 * when a topic-folders update event arrives while it is resumed.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.R;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.uilib.PositionedDialogFragment;

public final class TopicFoldersFragment extends PositionedDialogFragment
		implements View.OnClickListener, EventListener {
	protected View removeButton;
	protected String deletedTopicId;

	@Override
	public final void onResume() {
		super.onResume();
		EventBus.register("EV_TOPIC_FOLDERS_UPDATED", this);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.topic_folders_dialog, parent, false);

		removeButton = v.findViewById(R.id.remove_button);
		removeButton.setOnClickListener(this);

		return v;
	}

	@Override
	public final void onCreate(Bundle state) {
		super.onCreate(state);
		Bundle args = getArguments();
		deletedTopicId = args.getString("DELETED_TOPIC_GS_ID");
	}

	@Override
	public final boolean onEvent(String s, Object sender) {
		if (!(isResumed() && !isRemoving())) {
			return false;
		}
		if (s.equals("EV_TOPIC_FOLDERS_UPDATED")) {
			dismiss();
		}
		return true;
	}

	@Override
	public final boolean isDismissable() {
		return getResources().getBoolean(R.bool.topic_folders_dismissable);
	}

	@Override
	public final void onClick(View v) {
		if (v == removeButton) {
			if (TmgsManager.getInstance().getSettings().isSearchBlocked()) {
				return;
			}
			removeButton.setVisibility(View.INVISIBLE);

			TmgsManager.getInstance().deleteTopicByKey(deletedTopicId);
		}
	}

}
