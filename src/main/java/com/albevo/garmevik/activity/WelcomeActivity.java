/*
 * Runs the onboarding pager: welcome fragments in a pager that cannot be swiped, above a row of
 * dots built to match the page count. Each fragment reports through onNext, which either advances
 * the pager or starts CreateLockActivity with request code 0x65. A result arriving with that code
 * makes onActivityResult open DeviceListActivity with isBoot set. The page listener keeps
 * currentPage in step with the pager, so onNext knows which page to move on from.
 */
package com.albevo.garmevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.albevo.garmevik.R;
import com.albevo.garmevik.view.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

import g0.BaseFragmentActivity;
import app.control.WelcomeFragment1;
import app.control.WelcomeFragment2;
import app.control.WelcomeFragment3;
import app.listener.WelcomeListener;
import androidx.viewpager.widget.ViewPager;

/**
 * Onboarding pager. Each welcome fragment calls back into onNext, which either moves to the next
 * page or opens CreateLockActivity.
 */
public class WelcomeActivity extends BaseFragmentActivity implements WelcomeListener{
    /**
     * Swiping is turned off in onCreate, so pages change only through setCurrentItem calls in
     * onNext.
     */
    private NoScrollViewPager viewPager;
    private List<Fragment> fragments;
    /**
     * Index of the selected page; onNext adds one to it to move forward.
     */
    private int currentPage = 0;
    private int lastPage = 0;

    private LinearLayout dotsLayout;

    /**
     * All three fragments are created and given this listener, but only those added to the list
     * become pages.
     */
    private Fragment firstFragment, secondFragment, thirdFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_welcome);

        viewPager = findViewById(R.id.viewpager);
        viewPager.setNoScroll(true);
        dotsLayout = findViewById(R.id.vb);
        fragments = new ArrayList<Fragment>();
        firstFragment = new WelcomeFragment1();
        secondFragment = new WelcomeFragment2();
        thirdFragment = new WelcomeFragment3();

        ((WelcomeFragment1)firstFragment).setListener(this);
        ((WelcomeFragment2)secondFragment).setListener(this);
        ((WelcomeFragment3)thirdFragment).setListener(this);

        // only the first two pages are shown
        fragments.add(firstFragment);
        fragments.add(secondFragment);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments));
        // Each page gets one dot, 18 by 18 pixels with 8-pixel side margins, as raw pixel values.
        // The first dot starts highlighted because page 0 is shown first.
        if (dotsLayout != null) {
            for (int i = 0; i < fragments.size(); i++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(18, 18);
                params.leftMargin = 8;
                params.rightMargin = 8;
                View v = new View(this);
                v.setBackgroundResource(R.drawable.icon_dot_default);
                v.setLayoutParams(params);
                dotsLayout.addView(v);
            }
            dotsLayout.getChildAt(0).setBackgroundResource(R.drawable.icon_dot_pressed);
        }
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With two pages, position is 0 or 1, so the modulo leaves it unchanged.
                currentPage = position % fragments.size();
                // every dot up to the selected page is highlighted
                for (int index = 0; index < fragments.size(); index++) {
                    // On page 1 both dots are highlighted; on page 0 only the first one is.
                    dotsLayout.getChildAt(index).setBackgroundResource(index<=position ? R.drawable.icon_dot_pressed : R.drawable.icon_dot_default);
                }
                lastPage = currentPage;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setCanLock(false);
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onNext(int action) {
        // action 1 opens lock creation from any page. Any other value advances from page 0, or opens
        // lock creation from page 1, the last page shown.
        if (action == 1){
            // 0x65 is the request code that onActivityResult checks for before opening the device
            // list.
            startActivityForResult(new Intent(this, CreateLockActivity.class), 0x65);
        }else {
            if (viewPager.getCurrentItem() < 1){
                viewPager.setCurrentItem(currentPage+1);
            }else {
                startActivityForResult(new Intent(this, CreateLockActivity.class), 0x65);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result under 0x65 opens the device list whatever resultCode says, including a
        // cancelled lock setup.
        if (requestCode == 0x65){
            Intent intent = new Intent(this, DeviceListActivity.class);
            intent.putExtra("isBoot", true);
            startActivity(intent);
        }
    }

    /**
     * Pages come straight from the shared list. getCount() returns its size and getItem the
     * fragment at a position, which must lie in 0..size-1.
     */
    class FragmentPageAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public FragmentPageAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
            super(fragmentManager);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public void finishUpdate(ViewGroup viewGroup) {
            super.finishUpdate(viewGroup);
        }
    }
}
