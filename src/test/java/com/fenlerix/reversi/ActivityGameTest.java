package com.fenlerix.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.fenlerix.janusi.MainApp;
import com.fenlerix.janusi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityGameTest {
	@Test
	public void startShowsBoardWithToolbarHidden() {
		ActivityGame activity = Robolectric.buildActivity(ActivityGame.class).setup().get();
		assertNotNull(activity.mReversiView);
		assertEquals(View.GONE, activity.findViewById(R.id.controls).getVisibility());
		assertEquals(activity, ((MainApp) RuntimeEnvironment.getApplication()).mBaseActivity);
	}
}
