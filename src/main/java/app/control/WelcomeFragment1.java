/*
 * Shows the first welcome page, whose two buttons both report the same advance, onNext(0), to the
 * host's WelcomeListener.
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

public class WelcomeFragment1 extends Fragment {
    private Button laterButton,nextButton;
    private WelcomeListener listener;

    /**
     * Must be set before a tap for that tap to have any effect; clicks made while no listener is
     * set are ignored.
     */
    public void setListener(WelcomeListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome1, container, false);
        laterButton = (Button) view.findViewById(R.id.btn_later1);
        nextButton = (Button) view.findViewById(R.id.btn_next1);
       // The later button sends exactly what the next button sends, so the host cannot tell the
       // two apart from the call.
       laterButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               if(null != listener){
                   listener.onNext(0);
               }
           }
       });
       
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same call with the same argument 0 as the later button above.
                if(null != listener){
                    listener.onNext(0);
                }
            }
        });
        return view;
    }
}
