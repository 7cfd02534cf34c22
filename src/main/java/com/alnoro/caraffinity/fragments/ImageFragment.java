package com.alnoro.caraffinity.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.ui.ImageSource;
import com.alnoro.caraffinity.ui.Utils;
import com.squareup.picasso.Picasso;

/**
 * A fragment that shows a single car picture.
 */

public class ImageFragment extends Fragment {
    private static final String IMAGE_SOURCE = "imageSource";
    private ImageSource mImageSource;
    private static final String TAG = "ImageFragment";
    private ImageView mImageView;

    /**
     * The source travels in the arguments bundle, so it survives re-creation of the fragment.
     */
    public static ImageFragment newInstance(ImageSource imageSource) {
        ImageFragment f = new ImageFragment();

        Bundle args = new Bundle();
        args.putSerializable(IMAGE_SOURCE, imageSource);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_car_photo, container, false);

        // The source is read only while attached to an activity and only when the argument is
        // present.
        if (getActivity() != null && getArguments().containsKey(IMAGE_SOURCE)) {
            mImageSource = (ImageSource) getArguments().getSerializable(IMAGE_SOURCE);

        }

        //Getting GUI references
        mImageView = (ImageView) v.findViewById(R.id.fragment_car_iv_photo);

        //Setting up GUI
        if (mImageSource.getSourceStringType() == ImageSource.URL_TYPE) {
            // remote URL
            Picasso pic = Picasso.with(getActivity());
            // Picasso loads asynchronously and shows the placeholder until the image arrives. A
            // URI path is scaled to the fragment image dimensions. A drawable id must be decimal,
            // or Integer.valueOf throws. Any other type leaves the layout's default image.
            pic.load(mImageSource.getSourceString()).placeholder(R.drawable.placeholder_photo).into(mImageView);
        } else if (mImageSource.getSourceStringType() == ImageSource.URI_PATH_TYPE) {
            // local file path
            Utils.setPictureFromPathUri(mImageSource.getSourceString(), mImageView,
                    (int) getResources().getDimension(R.dimen.fragment_image_width),
                    (int) getResources().getDimension(R.dimen.fragment_image_height));
        } else if (mImageSource.getSourceStringType() == ImageSource.DRAWABLE_ID_TYPE) {
            // drawable resource id
            mImageView.setImageDrawable(getActivity().getResources().
                    getDrawable(Integer.valueOf(mImageSource.getSourceString())));
        }

        return v;
    }


}
