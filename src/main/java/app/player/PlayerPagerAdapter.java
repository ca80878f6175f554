package app.player;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Two pages: position 1 is the queue and every other position is the controls. The fields hold the
 * most recently created instance; pages restored from saved state are looked up in the fragment
 * manager instead.
 */
public class PlayerPagerAdapter extends FragmentStateAdapter {

  private final Context context;
  private PlayerControlsFragment playerFragment;
  private QueueFragment queueFragment;
  private final FragmentManager fragmentManager;

  public PlayerPagerAdapter(FragmentActivity fa) {
    super(fa);
    context = fa.getBaseContext();
    fragmentManager = fa.getSupportFragmentManager();
  }

  private <T extends Fragment> T findAdded(Class<T> type) {
    for (Fragment f : fragmentManager.getFragments()) {
      if (type.isInstance(f)) {
        return type.cast(f);
      }
    }
    return null;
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
    return playerFragment != null ? playerFragment : findAdded(PlayerControlsFragment.class);
  }

  public QueueFragment getQueueFragment() {
    return queueFragment != null ? queueFragment : findAdded(QueueFragment.class);
  }

  @Override
  public int getItemCount() {
    return 2;
  }

}
