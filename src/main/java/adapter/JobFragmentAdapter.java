/*
 * Pages through jobs, one JobFragment per job id, with every fragment created up front in the
 * constructor, in the order of the given id list.
 */
package adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evbenor.ui.JobFragment;

import java.util.ArrayList;

public class JobFragmentAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> _fragments = new ArrayList<Fragment>();

    /**
     * The fragments are built once; a changed job list needs a new adapter.
     */
    public JobFragmentAdapter(FragmentManager fm, ArrayList<Integer> jobList) {
        super(fm);
        for ( Integer id : jobList ) {
            JobFragment f = new JobFragment();
            f.setJobId(id);            
            _fragments.add(f);
        }
    }

    @Override
    public int getCount() {
        return _fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance, so position n always gives the fragment for the nth id.
        return _fragments.get(position);
    }
}
