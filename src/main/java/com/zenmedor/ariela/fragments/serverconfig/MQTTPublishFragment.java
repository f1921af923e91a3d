/*
 * Sets up a screen with a topic field, a payload field and a button that sends an MQTT publish
 * service call through the shared ServiceClient. onViewCreated wires the button and sets the
 * toolbar title. onPause puts back the server config title when the screen is left.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.text.TextUtils;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.service.ServiceClient;

public class MQTTPublishFragment extends BaseConfigFragment {
    private static final String TAG = Utils.makeTAG(MQTTPublishFragment.class);
    private ServiceClient mClient;


    @Override
    protected void onViewCreated() {
        mClient = ServiceClient.getInstance(mActivity);
        TextInputEditText editTopic = findViewById(R.id.editTopic);
        TextInputEditText editPayload = findViewById(R.id.editPayload);
        Button btnPublish = findViewById(R.id.btnPublish);
        btnPublish.setOnClickListener(view -> {
            String topic = editTopic.getText().toString();
            String payload = editPayload.getText().toString();
            // Both fields must be non-empty, or the click does nothing and shows no message.
            if(!TextUtils.isEmpty(topic) && !TextUtils.isEmpty(payload)) {
                // With a null listener no reply is read, so the toast below only confirms that the
                // call was sent, not that the server accepted it.
                mClient.send(new MQTTPublishRequest(topic, payload), null);
                Toast.makeText(mActivity, R.string.service_has_been_called, Toast.LENGTH_LONG).show();
            }
        });
        mActivity.setToolBarText(mActivity.getResources().getString(R.string.publish_a_packet_text));
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.setToolBarText(getResources().getString(R.string.server_config_text));
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_server_config_mqtt_publish;
    }

    /**
     * Builds an mqtt/publish service request and fills the inherited data field with the topic and
     * payload given to the constructor.
     */
    private static class MQTTPublishRequest extends ServiceRequest {

        public MQTTPublishRequest(String topic, String payload) {
            super("mqtt", "publish", "");
            data.put("topic", topic);
            data.put("payload", payload);
            // publishing is not tied to an entity
            data.remove("entity_id");
        }
    }
}
