/*
 * Feeds a ViewPager2 a fixed number of pages given by count: position 0 shows a background image
 * fragment, and every other position shows a frame fragment.
 */
package pt.alverix.etprice.Adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import pt.alverix.etprice.Fragments.FragmentFrame
import pt.alverix.etprice.Fragments.FragmentImageBackground

class AdapterViewPager(fragmentManager: FragmentManager, lifecycle: Lifecycle, val count: Int) : FragmentStateAdapter(fragmentManager, lifecycle) {
    override fun getItemCount(): Int {
        return count
    }

    override fun createFragment(position: Int): Fragment {
        return if (position == 0) FragmentImageBackground.getInstance() else FragmentFrame.getInstance()
    }
}
