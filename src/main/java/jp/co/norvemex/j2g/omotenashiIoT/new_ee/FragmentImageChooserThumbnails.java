/*
 * Fragment that shows a grid of image thumbnails with cancel, decision, camera and two radio
 * buttons, and forwards button presses and radio selections to its host activity. onAttach casts
 * the activity to the listener interface, so every callback goes to the host. onCreateView borrows
 * the grid adapter from the host ActivityImageChooser and enables the decision button only when
 * that adapter already reports checked items. The host must be both an ActivityImageChooser and a
 * listener, or one of the casts fails. setButtonDecisionEnabled lets the host update the button
 * later, but only once the view exists.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RadioButton;

import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class FragmentImageChooserThumbnails extends BaseFragment {

    private Button mButtonCancel = null;
    private Button mButtonDecision = null;
    private GridView mGridView = null;
    private TintableImageButton mCameraButton;
    private RadioButton mRadioButtonALL;
    private RadioButton mRadioButtonSelected;
    /**
     * Callbacks the host activity must implement; onAttach requires this, so mListener is set
     * before any view listener can fire.
     */
    public interface FragmentImageChooserThumbnailsListener {
        void onClickImageChooserThumbnailsButtonCancel();

        void onClickImageChooserThumbnailsButtonDecision();

        void onChangeImageChooserThumbnailsRadioButtonAll();

        void onChangeImageChooserThumbnailsRadioButtonSelected();
    }

    /**
     * Assigned only in onAttach; the click and check handlers call it without a null check.
     */
    private FragmentImageChooserThumbnailsListener mListener;

    public FragmentImageChooserThumbnails() {
        super();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_chooser_thumbnail, container, false);


        mGridView = (GridView) rootView.findViewById(R.id.gridView1);

        mButtonDecision = (Button) rootView.findViewById(R.id.TimeLineButtonDecision);
        // The press is forwarded as is; whether the button is enabled is decided further down from
        // the adapter's checked items.
        mButtonDecision.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onClickImageChooserThumbnailsButtonDecision();
            }
        });


        mButtonCancel = (Button) rootView.findViewById(R.id.TimeLineButtonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onClickImageChooserThumbnailsButtonCancel();
            }
        });

        mCameraButton = (TintableImageButton)rootView.findViewById(R.id.CameraButton);
        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger logger = AppLogger.getInstance(getBaseActivity());
                // Logs the camera press with the activity's function and screen IDs before
                // launching; the numeric arguments are passed as they stand.
                logger.log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 112, 1, 2, getBaseActivity().getScreenID(), null, null);

                //カメラ起動
                Intent intent = new Intent();
                // Opens a camera app in still-image mode with startActivity rather than
                // startActivityForResult, so no photo is returned to this fragment.
                intent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                startActivity(intent);

            }
        });

        mRadioButtonALL = (RadioButton)rootView.findViewById(R.id.buttonAll);
        mRadioButtonALL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the check is forwarded, not the uncheck, so switching between the two radio
                // buttons produces one callback rather than two.
                if(isChecked){
                    mListener.onChangeImageChooserThumbnailsRadioButtonAll();
                }
            }
        });

        mRadioButtonSelected = (RadioButton)rootView.findViewById(R.id.buttonSelected);
        mRadioButtonSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    mListener.onChangeImageChooserThumbnailsRadioButtonSelected();
                }
            }
        });




        // The adapter belongs to the host activity, so the grid shares that activity's selection
        // state when this view is recreated.
        mGridView.setAdapter(((ActivityImageChooser)getActivity()).getAdapter());

        //アダプターの中で選択されている場合、ボタンを有効にする
        List<CheckedImage> selectItems = ((ActivityImageChooser)getActivity()).getAdapter().getCheckedItem();
        // For example, two checked images enable the decision button, and an empty list disables
        // it.
        if(selectItems.size() != 0){
            setButtonDecisionEnabled(true);
        }else{
            setButtonDecisionEnabled(false);
        }


        return rootView;
     }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Fails at attach time with IllegalStateException if the host does not implement the
        // listener, rather than on the first click.
        try {
            mListener = (FragmentImageChooserThumbnailsListener)activity;
        } catch (final ClassCastException e) {
            e.printStackTrace();
            throw new IllegalStateException();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        
    }

    /**
     * Must be called after onCreateView, because mButtonDecision is null until then.
     */
    public void setButtonDecisionEnabled(boolean enabled){
        mButtonDecision.setEnabled(enabled);
    }

}
