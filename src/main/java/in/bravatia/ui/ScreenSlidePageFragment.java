/*
 * Shows one page of a welcome slideshow, chosen by a page index. create stores the index in the
 * fragment's arguments and onCreate reads it back. onCreateView inflates the first-page layout for
 * index 0, or a shared layout filled with that page's text and image for indexes 1 to 6. Keeping
 * the index in the arguments lets the system rebuild the fragment with the same page through the
 * empty constructor.
 */
package in.bravatia.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.bravatia.R;

public class ScreenSlidePageFragment extends Fragment {
	
	/**
	 * Argument key for the page index; create writes it and onCreate reads it.
	 */
	public static final String ARG_PAGE = "page";

	private int pageNumber;

	public static ScreenSlidePageFragment create(int pageNumber) {
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework recreates fragments through this no-argument constructor, so the page must
	 * travel in the arguments rather than as a constructor parameter.
	 */
	public ScreenSlidePageFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments returns null for an instance not built by create, so this line relies on
		// create having been used.
		pageNumber = getArguments().getInt(ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_slide_page_init, container, false);

		// Any index outside 0 to 6 matches no case and shows the first-page layout inflated above.
		switch(pageNumber) {
			case 0:
				rootView = (ViewGroup) inflater.inflate(R.layout.fragment_slide_page_init, container, false);
				break;
			case 1:
				rootView = (ViewGroup) inflater.inflate(R.layout.fragment_slide_page_etc, container, false);
				((TextView) rootView.findViewById(R.id.welcomeText)).setText(R.string.welcome_page_two);
				((ImageView) rootView.findViewById(R.id.welcomeImageView)).setImageResource(R.drawable.screen2);
				break;

			case 2:
				rootView = (ViewGroup) inflater.inflate(R.layout.fragment_slide_page_etc, container, false);
				((TextView) rootView.findViewById(R.id.welcomeText)).setText(R.string.welcome_page_three);
				((ImageView) rootView.findViewById(R.id.welcomeImageView)).setImageResource(R.drawable.screen3);
				break;

			case 3:
				rootView = (ViewGroup) inflater.inflate(R.layout.fragment_slide_page_etc, container, false);
				((TextView) rootView.findViewById(R.id.welcomeText)).setText(R.string.welcome_page_four);
				((ImageView) rootView.findViewById(R.id.welcomeImageView)).setImageResource(R.drawable.screen4);
				break;

			case 4:
				rootView = (ViewGroup) inflater.inflate(R.layout.fragment_slide_page_etc, container, false);
				((TextView) rootView.findViewById(R.id.welcomeText)).setText(R.string.welcome_page_five);
				((ImageView) rootView.findViewById(R.id.welcomeImageView)).setImageResource(R.drawable.screen5);
				break;
			case 5:
				rootView = (ViewGroup) inflater.inflate(R.layout.fragment_slide_page_etc, container, false);
				((TextView) rootView.findViewById(R.id.welcomeText)).setText(R.string.welcome_page_six);
				((ImageView) rootView.findViewById(R.id.welcomeImageView)).setImageResource(R.drawable.screen6);
				break;
			case 6:
				rootView = (ViewGroup) inflater.inflate(R.layout.fragment_slide_page_etc, container, false);
				((TextView) rootView.findViewById(R.id.welcomeText)).setText(R.string.welcome_page_seven);
				((ImageView) rootView.findViewById(R.id.welcomeImageView)).setImageResource(R.drawable.screen7);
				break;
		}

		return rootView;
	}

	public int getPageNumber() {
		return pageNumber;
	}

}
