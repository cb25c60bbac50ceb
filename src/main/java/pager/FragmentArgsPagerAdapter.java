package pager;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * A pager adapter whose page p is the fragment from createFragment(p) with the arguments from
 * createArguments(p). It keeps the fragments the pager holds and the one on screen.
 */
public abstract class FragmentArgsPagerAdapter extends FragmentStatePagerAdapter {

    /** The fragment of the page on screen; null until the pager has chosen one. */
    public Fragment currentFragment = null;

    /** The fragments the pager holds now, by position. */
    public final SparseArray<Fragment> heldFragments = new SparseArray<>();

    public FragmentArgsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public abstract int getCount();

    public abstract Fragment createFragment(int position);

    public abstract Bundle createArguments(int position);

    @Override
    public final Fragment getItem(int position) {
        // The arguments from createArguments replace any the fragment was made with.
        final Fragment fragment = createFragment(position);
        fragment.setArguments(createArguments(position));
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Object item = super.instantiateItem(container, position);
        heldFragments.put(position, (Fragment) item);
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        heldFragments.remove(position);
        if (currentFragment == object) {
            currentFragment = null;
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (Fragment) object;
    }

    /**
     * @return the fragments the pager holds now
     */
    public final ArrayList<Fragment> getFragments() {
        final ArrayList<Fragment> fragments = new ArrayList<>();
        for (int i = 0; i < heldFragments.size(); i++) {
            fragments.add(heldFragments.valueAt(i));
        }
        return fragments;
    }
}
