package com.lanrador.rightweigh.wireless;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the loading fragments: registers mBroadcastReceiver with mIntentFilter while the
 * fragment is resumed. Subclasses set the receiver and add their actions before calling onResume.
 */
public class LoadingFragment extends Fragment {

	protected BroadcastReceiver mBroadcastReceiver;
	protected IntentFilter mIntentFilter = new IntentFilter();

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, mIntentFilter);
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}
}
