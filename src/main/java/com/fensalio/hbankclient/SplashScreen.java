/*
 * Entry activity that, on creation, copies the launch intent's custom extras into
 * EncodeDecode.mStartMessage, starts an asynchronous Play Integrity token request, then registers
 * a push-message receiver through reflection. The extras come from getNotificationData, which
 * drops the keys the messaging system adds, so only the payload is kept. The integrity request
 * does not block: onCreate goes straight on to startFirebase, and the token or failure is printed
 * only when the task finishes. onNewIntent only logs the intent through dumpIntent.
 */
package com.fensalio.hbankclient;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.fensalio.cordova.SplashForm;
import com.fensalio.plugins.EncodeDecode;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;

public class SplashScreen extends SplashForm
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        HashMap<String, String> message = getNotificationData();

        // The shared start message is overwritten only when extras were found; a null result (no
        // extras, empty extras or a read error) leaves any earlier value in place.
        if (message != null)
            EncodeDecode.mStartMessage = message;

        doIntegrityCheck();

        startFirebase();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Passing null makes the saved-state line print as an empty "bundle:"; the dump reads the
        // intent returned by getIntent, not the intent parameter.
        dumpIntent(null);
    }

    void startFirebase()
    {
        try {
            // The receiver class is looked up by name, so the app builds and runs without it; a
            // missing class, a missing public no-argument constructor or any other failure ends in
            // the catch below.
            Object obj = Class.forName("com.brirolix.FirebaseMessageReceiver").newInstance();
            if (obj == null)
                return;

            Method method = obj.getClass().getDeclaredMethod("register", new Class[]{Context.class});
            if (method == null)
                return;

            // Invoking with a null target works only if register is static; the activity itself is
            // passed as the Context.
            method.invoke(null, SplashScreen.this);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * True when any extra key starts with "google", the prefix the messaging system gives its own
     * fields, which is used here as the sign that the launch came from a notification.
     */
    boolean isFromNotification()
    {
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null)
        {
            Iterator<String> iter = bundle.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                if (key.startsWith("google"))
                    return true;
            }
            return false;
        }

        return false;

    }

    /**
     * Writes the action, data URI, flags, target package and every extra of the current intent to
     * standard output; null values print as empty strings.
     */
    void dumpIntent(Bundle savedInstanceState)
    {
        Intent intent = this.getIntent();
        String action = intent.getAction();
        Uri uri = intent.getData();
        int flags = intent.getFlags();
        String packageID = intent.getPackage();
        System.out.println("action = " + action);
        System.out.println("uri = " + (uri != null ? uri.toString() : ""));
        System.out.println("flags = " + flags);
        System.out.println("packageID = " + packageID);
        System.out.println("extras:");
        Bundle extras = intent.getExtras();
        if(extras != null)
        {
            Iterator<String> iter = extras.keySet().iterator();
            while (iter.hasNext())
            {
                String key = iter.next();
                Object obj = extras.get(key);
                String value = obj != null ? obj.toString() : "";
                System.out.println(key + " = " + value);
            }
        }

        if(savedInstanceState != null)
        {
            System.out.println("bundle:" + savedInstanceState.toString());
        } else
        {
            System.out.println("bundle:");
        }

    }

    /**
     * Builds a key-to-text map from the launch extras, skipping keys that start with "google",
     * contain a dot, or equal "from" or "collapse_key". Example: extras {google.sent_time=1,
     * from=x, android.y=2, title=Hi, badge=3} give {title=Hi, badge=3}. The map can be empty when
     * every key is skipped; null comes back when there are no extras or reading them throws.
     */
    HashMap<String, String> getNotificationData()
    {
        try
        {
            Intent intent = this.getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null && !bundle.isEmpty())
            {
                HashMap<String, String> result = new HashMap<>();

                Iterator<String> iter = bundle.keySet().iterator();
                while (iter.hasNext())
                {
                    String key = iter.next();
                    if (key.startsWith("google"))
                        continue;

                    if (key.contains("."))
                        continue;

                    if (key.equals("from"))
                        continue;

                    if (key.equals("collapse_key"))
                        continue;

                    Object obj = bundle.get(key);
                    // Null values are dropped instead of stored, and each kept value becomes text
                    // through toString.
                    if (obj != null)
                        result.put(key, obj.toString());
                }

                return result;
            }

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a 50-character nonce, each character picked uniformly by SecureRandom from the 62
     * letters and digits, so it needs no escaping.
     */
    private String generateNonce()
    {
        String nonce = "";
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 50; ++i){
            nonce += alphabet.charAt(random.nextInt(alphabet.length()));
        }

        return nonce;
    }
    void doIntegrityCheck()
    {
        try
        {
            // A fresh nonce is generated for each request and passed only to the token request
            // builder.
            String nonce = generateNonce();
            // Create an instance of a manager.
            IntegrityManager integrityManager =
                    IntegrityManagerFactory.create(getApplicationContext());

// Request the integrity token by providing a nonce.

            Task<IntegrityTokenResponse> integrityTokenResponse = integrityManager.requestIntegrityToken(
                    IntegrityTokenRequest.builder()
                            .setNonce(nonce)
                            .build());

            // Runs later, when the task completes; the token is only printed and is not stored or
            // sent on.
            integrityTokenResponse.addOnSuccessListener(response -> {
                String integrityToken = response.token();
                System.out.println(integrityToken);
            });

            // Only the text "error" is printed, not the failure's exception; the catch below sees
            // only errors thrown while setting up the request.
            integrityTokenResponse.addOnFailureListener(e -> System.out.println("error"));

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }
}
