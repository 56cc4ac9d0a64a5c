/*
 * Supplies a view pager with three pages (files, player and playlist), creating each fragment from
 * its class name. It also keeps a record, keyed by position, of the fragments currently
 * instantiated, so getFragment can reach them. Entries are added in instantiateItem and removed in
 * destroyItem, so getFragment returns null for a page that is not alive. On a large landscape
 * screen, each page takes half the pager width.
 */
package callenia.music;

import android.app.Activity;
import android.app.Fragment;
import android.util.SparseArray;
import android.view.ViewGroup;

import callenia.music.files.FilesFragment;

public class MainPagerAdapter extends android.support.v13.app.FragmentStatePagerAdapter {

    /**
     * Includes fragments that super.instantiateItem returns from saved state, not only those newly
     * built by getItem.
     */
    private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    private final Activity activity;

    public MainPagerAdapter(Activity activity) {
        super(activity.getFragmentManager());

        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        
        final Class<?> fragmentClass;
        switch (position) {
            case 0:
                fragmentClass = FilesFragment.class;
                break;
            case 1:
                fragmentClass = PlayerFragment.class;
                break;
            case 2:
                fragmentClass = PlaylistFragment.class;
                break;
            default:
                // Positions outside 0 to 2 give null.
                return null;
        }
        
        // Created through the fragment's no-argument constructor, with no arguments bundle.
        return Fragment.instantiate(activity, fragmentClass.getName()); 
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // Must match the cases handled in getItem.
        return 3;
    }

    @Override
    public float getPageWidth(int position) {
        if (MusicUtils.isLandscapeLargeScreen(activity))
            return 0.5f;

        return super.getPageWidth(position);
    }
    
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

}
