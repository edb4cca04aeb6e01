/*
 * Runs a seven-page welcome wizard with no title bar. Pages are swiped in a ViewPager and tracked
 * by a circle-dot indicator, and a close button appears only on the last page. onCreate connects
 * the pager to a fragment-state adapter, gives the pager to the indicator, and then listens for
 * page changes through the indicator. Pressing close returns RESULT_OK to the caller and finishes
 * the activity. onStart reports a screen view each time the activity becomes visible.
 */
package in.bravatia;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.viewpagerindicator.CirclePageIndicator;

import in.bravatia.ui.ScreenSlidePageFragment;

public class WelcomeActivity extends FragmentActivity {
    /**
     * The number of pages (wizard steps) to show.
     */
    private static final int NUM_PAGES = 7;

    /**
     * The pager widget, which handles animation and allows swiping horizontally
     * to access previous and next wizard steps.
     */
    private ViewPager viewPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter pagerAdapter;

    CirclePageIndicator indicator;
    Button close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if content has
        // already been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        // Converts dp to pixels. On a density-2.0 screen the 6dp dot radius becomes 12px and the
        // density/2 stroke becomes 1px.
        final float density = getResources().getDisplayMetrics().density;
        indicator.setBackgroundColor(getResources().getColor(R.color.welcomeBackground));
        indicator.setRadius(6 * density);
        indicator.setPageColor(Color.WHITE);
        indicator.setFillColor(getResources().getColor(R.color.welcomeDotFill));
        indicator.setStrokeColor(getResources().getColor(R.color.welcomeDotFill));
        indicator.setStrokeWidth(density / 2);

        close = (Button) findViewById(R.id.welcome_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Index 6 is the last page because NUM_PAGES is 7 (indices 0 to 6). If NUM_PAGES
                // changes, this literal must change with it, or the close button will show on the
                // wrong page or never show.
                if (position == 6) {
                    close.setVisibility(View.VISIBLE);
                } else {
                    close.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, including a return from the background, so each time the
        // screen becomes visible it is reported once.
        KipoApplication.trackScreenView(this);
    }

    /**
     * A simple pager adapter that represents NUM_PAGES {@link ScreenSlidePageFragment} objects, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * FragmentStatePagerAdapter destroys pages that move far out of view and keeps only their
         * saved state, which limits memory across the seven pages.
         */
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new page for positions 0 to 6. The adapter calls this only when it has no
            // existing fragment for that position.
            return ScreenSlidePageFragment.create(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
