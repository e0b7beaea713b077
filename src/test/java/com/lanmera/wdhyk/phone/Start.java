/*
 * Runs the app interactively: it starts StandIn on the default data and opens WelcomeActivity on a
 * Phone that prints screens to standard output. It then loops, feeding one standard-input command
 * per turn to the phone. A daemon thread reads standard input into a queue so the loop never
 * blocks, and with no command waiting the loop lets 200 ms pass so the app keeps running. Each
 * turn also prints any outbox text that is new or changed. The loop ends on quit, at the end of
 * input, or when the app kills its own process.
 */
package com.lanmera.wdhyk.phone;

import com.lanmera.wdhyk.ShopClient;
import com.lanmera.wdhyk.WdhykApp;
import com.lanmera.wdhyk.WelcomeActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/**
 * The app's start (README): the stand-in comes up, the phone opens WelcomeActivity and prints each
 * screen it reaches, and texts that reach the phone. What a person does comes from standard input,
 * a line each: tap TEXT | type FIELD_ID TEXT | back | drag | wait SECONDS | locate LAT LNG | scan TEXT
 * | shop COM_ID TEXT (that company writes to the signed-in user; what it receives is printed) | quit.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StandIn.start(StandIn.DATA);
        LinkedBlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread person = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    typed.add(line.trim());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The end of input, or a read failure, becomes quit, so a piped script ends the run
            // after its last line.
            typed.add("quit");
        });
        person.setDaemon(true);
        person.start();
        Phone phone = new Phone();
        phone.show = System.out;
        phone.launch(WelcomeActivity.class);
        Map<String, String> texts = new HashMap<>();
        Map<String, ShopClient> shops = new HashMap<>();
        while (!ShadowProcess.wasKilled(android.os.Process.myPid())) {
            File[] sms = StandIn.OUTBOX.listFiles();
            for (File f : sms == null ? new File[0] : sms) {
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                // Map.put returns the previous content, so a file prints only when it is new or
                // its text changed.
                if (!text.equals(texts.put(f.getName(), text))) {
                    System.out.println("SMS to " + f.getName().replace(".txt", "") + ": " + text);
                }
            }
            // Takes only when a line is waiting, so take() never blocks here.
            String line = typed.isEmpty() ? null : typed.take();
            if (line == null || line.isEmpty()) {
                phone.run(200);
                continue;
            }
            System.out.println("> " + line);
            // Splits into at most three parts so the last keeps its spaces: "type name hello
            // world" gives name and "hello world". tap and scan use everything after the command
            // word.
            String[] w = line.split(" ", 3);
            try {
                switch (w[0]) {
                    case "tap": phone.tap(line.substring(4)); break;
                    case "type": phone.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "back": phone.back(); break;
                    case "drag": phone.drag(); break;
                    case "shop":
                        // One connection per company, made on first use and reused for later shop
                        // lines.
                        if (!shops.containsKey(w[1])) {
                            shops.put(w[1], shop(w[1]));
                        }
                        shops.get(w[1]).say(((WdhykApp) phone.app).user_id, ShopClient.text(w[2]), 0);
                        break;
                    // Seconds may be fractional: wait 1.5 runs 1500 ms.
                    case "wait": phone.run((long) (Double.parseDouble(w[1]) * 1000)); break;
                    // Accuracy is fixed at 30 metres.
                    case "locate": phone.locate(Double.parseDouble(w[1]), Double.parseDouble(w[2]), 30); break;
                    case "scan": phone.scan(line.substring(5)); break;
                    case "quit": return;
                    default: System.out.println("?");
                }
            } catch (AssertionError e) {
                System.out.println(e.getMessage());
            }
        }
        System.out.println("(the app ended its process)");
    }

    /** Signs in as that company with its key from the stand-in's data, and prints what it receives. */
    private static ShopClient shop(String comId) throws Exception {
        // The key comes from companies.<id>.key in the default data file.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(StandIn.DATA)), StandardCharsets.UTF_8));
        ShopClient shop = new ShopClient(comId, data.getJSONObject("companies").getJSONObject(comId).getString("key"));
        // A daemon thread prints each message in every frame the company receives. The socket's 5
        // s timeout only restarts the wait, and any other failure, such as a closed socket, ends
        // the thread.
        Thread listen = new Thread(() -> {
            while (true) {
                try {
                    JSONArray got = shop.read().optJSONArray("data");
                    for (int i = 0; got != null && i < got.length(); i++) {
                        System.out.println("shop " + comId + " got from " + got.getJSONObject(i).getString("from") + ": " + got.getJSONObject(i).getString("msg"));
                    }
                } catch (SocketTimeoutException e) {
                    // nothing came: listen on
                } catch (Exception e) {
                    return;
                }
            }
        });
        listen.setDaemon(true);
        listen.start();
        return shop;
    }
}
