package app.player;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Two pages: position 1 is the queue and every other position is the controls. The fields hold the
 * most recently created instance and are null until that page is created.
 */
public class PlayerPagerAdapter extends FragmentStateAdapter {

  private final Context context;
  private PlayerControlsFragment playerFragment;
  private QueueFragment queueFragment;

  public PlayerPagerAdapter(FragmentActivity fa) {
    super(fa);
    context = fa.getBaseContext();
  }

  @NonNull
  @Override
  public Fragment createFragment(int position) {
    Fragment fragment;

    // Each call creates a new fragment and replaces the stored reference, so the getters follow
    // recreation by the adapter.
    if (position == 1) {
      queueFragment = new QueueFragment();
      fragment = queueFragment;
    } else {
      playerFragment = new PlayerControlsFragment();
      fragment = playerFragment;
    }

    return fragment;
  }

  public PlayerControlsFragment getPlayerFragment() {
    return playerFragment;
  }

  public QueueFragment getQueueFragment() {
    return queueFragment;
  }

  @Override
  public int getItemCount() {
    return 2;
  }

}
