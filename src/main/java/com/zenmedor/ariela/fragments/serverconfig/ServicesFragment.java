/*
 * Lists the services the server offers and calls a chosen one with JSON data typed by the user. On
 * creation it sends a get_services request, and its listener parses the reply into domain.service
 * strings. onReceivedServices then fills the spinner with them on the UI thread. Choosing an item
 * stores it in mCurrentService, which the call button splits into domain and service and sends,
 * with the parsed data, as a CustomServiceRequest through the shared ServiceClient.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.CoolSpinner;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesFragment extends BaseConfigFragment  {
    private static final String TAG = Utils.makeTAG(ServicesFragment.class);
    private ServiceClient mClient;
    private CoolSpinner mServiceSpinner;
    private EditText editServiceData;
    /**
     * Holds the domain.service string last chosen in the spinner; while it is empty the call
     * button does nothing.
     */
    private String mCurrentService = "";

    @Override
    protected void onViewCreated() {
        mClient = ServiceClient.getInstance(mActivity);
        mActivity.setToolBarText(mActivity.getResources().getString(R.string.services_text));
        mServiceSpinner = findViewById(R.id.servicesSpinner);
        editServiceData = findViewById(R.id.editServiceData);
        mClient.send(new ServicesRequest(), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean messageResult, byte[] message, boolean messageCompressed) {
                String returnMessage = Utils.getDecompressedText(message, messageCompressed);
                if(TextUtils.isEmpty(returnMessage)) {
                    Log.e(TAG, "onRequestResult: null or empty message");
                    return;
                }
                final List<String> services = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(returnMessage);
                    // The reply must have both success and result, and success must be true;
                    // otherwise the callback returns without filling the spinner.
                    if(jsonObject.has("result")
                            && jsonObject.has("success"))
                    {
                        if(jsonObject.getBoolean("success"))
                        {
                            JSONObject action_result = jsonObject.getJSONObject("result");
                            if(action_result != null)
                            {
                                // result maps each domain to an object whose keys are that
                                // domain's services, and each pair becomes one entry. For example,
                                // {"light":{"turn_on":{},"toggle":{}}} yields light.turn_on and
                                // light.toggle.
                                Iterator keys = action_result.keys();
                                while(keys.hasNext())
                                {
                                    final String key = (String)keys.next();
                                    JSONObject sub_object = action_result.getJSONObject(key);
                                    if(sub_object != null)
                                    {
                                        Iterator sub_keys = sub_object.keys();
                                        while(sub_keys.hasNext())
                                        {
                                            final String sub_key = (String)sub_keys.next();
                                            services.add(key + "." + sub_key);
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            return;
                        }
                    }
                    else
                    {
                        return;
                    }

                } catch (JSONException e) {
                    // After a parse error is logged, execution falls through, so the spinner is
                    // still filled with any services collected before the error.
                    Log.e(TAG, "onReceivedServices: exception = " + e.toString() );
                }
                runOnUiThread(() -> {
                    onReceivedServices(services);
                });
            }
        });
        Button btnCallService = findViewById(R.id.btnCallService);
        if(btnCallService != null)
            btnCallService.setOnClickListener(view -> {
                if(TextUtils.isEmpty(mCurrentService)) {
                    return;
                }
                // split takes a regex, so the dot is escaped to split on a literal dot;
                // light.turn_on gives domain light and service turn_on.
                String domain = mCurrentService.split("\\.")[0];
                String service = mCurrentService.split("\\.")[1];
                // Stays null if the text is not a valid JSON object, including empty text;
                // CustomServiceRequest then adds no extra fields.
                JSONObject data = null;
                try {
                    data = new JSONObject(editServiceData.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mClient.send(new CustomServiceRequest(domain, service, data), null);
                Toast.makeText(mActivity, R.string.service_has_been_called, Toast.LENGTH_LONG).show();
            });
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.setToolBarText(getResources().getString(R.string.server_config_text));
    }

    /**
     * Copies each top-level key of the user's JSON into the inherited data field, after the base
     * constructor has run.
     */
    private static class CustomServiceRequest extends ServiceRequest {
        CustomServiceRequest(String domain, String service, JSONObject data)
        {
            super(domain, service, "");
            if(data == null)
                return;
            Iterator keys = data.keys();
            while(keys.hasNext()) {
                String key = (String)keys.next();
                try {
                    this.data.put(key, data.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Carries only the get_services command; its reply is parsed by the listener in onViewCreated.
     */
    private static class ServicesRequest extends HassRequest {
        ServicesRequest() {
            super("get_services");
        }
    }

    /**
     * The adapter and the selection listener share the same list, so the selected position i maps
     * straight to its domain.service string.
     */
    private void onReceivedServices(final List<String> services) {
        ArrayAdapter<String> adapter =  new ArrayAdapter<>(mActivity, R.layout.spinner_list_item, services);
        mServiceSpinner.setAdapter(adapter);
        mServiceSpinner.setItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mCurrentService = services.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_server_config_services;
    }
}
