package com.mivorio.dev128364.app130670;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.mivorio.dev128364.app130670.stub.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Podcast38663 and its episode screen as the launcher opens them, with the services run by the host and the stand-in feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast38663Test {
    private ServiceHost host;

    private Podcast38663 open() throws Exception {
        StubServer.start();
        host = new ServiceHost();
        MediaHost.install();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Podcast38663 podcast = (Podcast38663) StartApp.tap(launcher, "Podcast38663");
        for (int i = 0; i < 40 && rows(podcast) != 3; i++) {
            host.settle(100);
        }
        host.settle(200);
        return podcast;
    }

    private static int rows(Activity activity) {
        RecyclerView.Adapter adapter = list(activity).getAdapter();
        return adapter == null ? -1 : adapter.getItemCount();
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private Podcast38663_Episode tapEpisode(Podcast38663 podcast, int position) throws Exception {
        list(podcast).findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        Podcast38663_Episode episode = Robolectric.buildActivity(Podcast38663_Episode.class, intent).setup().get();
        host.settle(500);
        return episode;
    }

    private static void dump(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println("TEXT " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void scratch() throws Exception {
        Podcast38663 podcast = open();
        Podcast38663_Episode episode = tapEpisode(podcast, 1);
        dump(episode.getWindow().getDecorView());
        episode.findViewById(R.id.play).performClick();
        host.settle(1000);
        AudioService service = host.get(AudioService.class);
        System.out.println("PLAYING " + service.isPlaying() + " " + service.getCurrentItem().uri);
        dump(episode.getWindow().getDecorView());
    }
}
