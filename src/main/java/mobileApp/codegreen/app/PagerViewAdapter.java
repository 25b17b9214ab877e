/*
 * Supplies the two pages of a ViewPager: position 0 shows patients_list and position 1 shows
 * stats_list. Any other position also yields stats_list, though getCount limits positions to 0 and
 * 1.
 */
package mobileApp.codegreen.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

class PagerViewAdapter extends FragmentPagerAdapter {

    public PagerViewAdapter(FragmentManager fm) {
        super(fm);

    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new patients_list();

            case 1:
                return new stats_list();
            default:
                return new stats_list();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
