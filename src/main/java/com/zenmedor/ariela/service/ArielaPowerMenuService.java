/*
 * Exposes two stateless device controls to the system's device-controls UI and answers every
 * action on them with success. The controls are built once in onCreate around one shared
 * PendingIntent and then served by three publishers: all available, suggested, and a filtered set
 * for requested ids, the last rebuilt as stateful controls with an OK status. Each publisher gives
 * its subscriber a subscription from createSubscription, which pushes up to the requested number
 * of controls synchronously inside request and then completes.
 */
package com.zenmedor.ariela.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.service.controls.Control;
import android.service.controls.ControlsProviderService;
import android.service.controls.actions.ControlAction;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zenmedor.ariela.common.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Flow;
import java.util.function.Consumer;

import static com.zenmedor.arielacore.common.Utils.closeCurrentDB;

public class ArielaPowerMenuService extends ControlsProviderService {
    private static final String TAG = Utils.makeTAG(ArielaPowerMenuService.class);

    /**
     * Filled once in onCreate and afterwards only read by the publishers.
     */
    private final List<Control> mControls = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        // One activity PendingIntent holding an empty Intent is shared by both controls;
        // FLAG_IMMUTABLE stops apps that receive it from altering that intent.
        final PendingIntent pi = PendingIntent.getActivity(this, 1,
                new Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Control c = new Control.StatelessBuilder("TEST_ID", pi).build();

        // Same as the first control except for its id and the device type passed to setDeviceType.
        Control c2 = new Control.StatelessBuilder("TEST_ID_2", pi).setDeviceType(3).build();

        mControls.add(c);
        mControls.add(c2);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        closeCurrentDB();

        super.onDestroy();
    }

    @NonNull
    @Override
    public Flow.Publisher<Control> createPublisherForAllAvailable() {
        return new Flow.Publisher<Control>() {
            @Override
            public void subscribe(final Flow.Subscriber s) {
                s.onSubscribe(createSubscription(s, mControls));
            }
        };
    }

    @NonNull
    @Override
    public Flow.Publisher<Control> createPublisherFor(@NonNull List<String> controlIds) {
        // The reply list is built when the publisher is created, not on subscribe; ids with no
        // matching control are dropped, and a repeated id still yields one entry because the loop
        // walks mControls, not controlIds.
        final List<Control> requested = new ArrayList<>();
        for (Control c : mControls) {
            if (controlIds.contains(c.getControlId())) {
                // The stateful copy carries STATUS_OK, which the stateless entries in mControls
                // lack.
                requested.add(new Control.StatefulBuilder(c).setStatus(Control.STATUS_OK).build());
            }
        }
        return new Flow.Publisher<Control>() {
            @Override
            public void subscribe(final Flow.Subscriber s) {
                s.onSubscribe(createSubscription(s, requested));
            }
        };
    }

    @Override
    public Flow.Publisher<Control> createPublisherForSuggested() {
        return new Flow.Publisher<Control>() {
            @Override
            public void subscribe(final Flow.Subscriber s) {
                s.onSubscribe(createSubscription(s, mControls));
            }
        };
    }

    @Override
    public void performControlAction(@NonNull String controlId,
                                     @NonNull ControlAction action,
                                     @NonNull Consumer<Integer> cb) {
        // Reports success for any control and any action without acting on it.
        cb.accept(ControlAction.RESPONSE_OK);
    }

    /**
     * Returns a {@link Flow.Subscription} to the given subscriber which
     * publishes from the list {@code controls}.
     */
    private Flow.Subscription createSubscription(final Flow.Subscriber s,
                                                 final List<Control> controls) {
        return new Flow.Subscription() {
            @Override
            public void request(long n) {
                // Emits controls in list order until n have been sent: with two controls and n =
                // 1, onNext runs once and the loop breaks at the second; n of zero or less sends
                // none, n above the list size sends all. onComplete follows in every case.
                int i = 0;
                for (Control control : controls) {
                    if (i++ < n) {
                        s.onNext(control);
                    } else {
                        break;
                    }
                }
                s.onComplete();
            }

            // Nothing to stop, because request has already delivered everything before it returns.
            @Override
            public void cancel() {
            }
        };
    }
}
