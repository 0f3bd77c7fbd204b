package com.lanrador.rightweigh.wireless;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;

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
		getActivity().registerReceiver(mBroadcastReceiver, mIntentFilter);
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}
}
