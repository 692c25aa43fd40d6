/*
 * Shows the last welcome page, whose single button calls onFinish on the host's WelcomeListener
 * instead of onNext as the earlier pages do.
 */
package app.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.albevo.garmevik.R;
import app.listener.WelcomeListener;

public class WelcomeFragment3 extends Fragment {
    
    private Button nextButton;
    private WelcomeListener listener;

    /**
     * Without a listener, taps on this page's button have no effect.
     */
    public void setListener(WelcomeListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome3, container, false);
        nextButton = (Button) view.findViewById(R.id.btn_next3);
       // Only onFinish is sent from this page; onNext never is.
       nextButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               if(null != listener){
                   listener.onFinish();
               }
           }
       });
        return view;
    }
}
