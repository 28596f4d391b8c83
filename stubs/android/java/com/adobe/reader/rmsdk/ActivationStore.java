// Stand-in for the reader SDK's native side: the device's activation record (who signed in on
// this device), kept in memory and in rmsdk-activation.xml in the app's files folder so it is
// there at the next start.
package com.adobe.reader.rmsdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ActivationStore
{
    static final class Record
    {
        String userId;
        String userName = "";
        String method = "";
    }

    private static List<Record> sRecords;
    private static boolean sFileRead;

    /** The records as activationInfo XML: credentials (ns adept) with user and username@method. */
    static synchronized String recordXml()
    {
        StringBuilder xml = new StringBuilder("<activationInfo xmlns=\"http://ns.adobe.com/adept\">");
        for (Record r : records())
            xml.append("<credentials><user>").append(escape(r.userId)).append("</user><username method=\"")
                    .append(escape(r.method)).append("\">").append(escape(r.userName)).append("</username></credentials>");
        return xml.append("</activationInfo>").toString();
    }

    static synchronized boolean has(String userId)
    {
        for (Record r : records())
            if (r.userId.equals(userId))
                return true;
        return false;
    }

    /** Signs the user in on this device: one record per provider and user name. */
    static synchronized void activate(Types.UserAuth auth)
    {
        Record record = new Record();
        record.userName = auth.username;
        record.method = (auth.authprovider != null) ? auth.authprovider : "";
        record.userId = "urn:uuid:" + UUID.nameUUIDFromBytes((record.method + "\n" + record.userName).getBytes(StandardCharsets.UTF_8));
        remove(record.userId);
        records().add(record);
        save();
    }

    static synchronized boolean remove(String userId)
    {
        boolean removed = records().removeIf(r -> r.userId.equals(userId));
        if (removed)
            save();
        return removed;
    }

    static synchronized void eraseAll()
    {
        records().clear();
        save();
    }

    /** Read from the file once the app's context is known; records made before that are kept. */
    private static List<Record> records()
    {
        if (sRecords == null)
            sRecords = new ArrayList<>();
        File file = file();
        if (!sFileRead && file != null)
        {
            sFileRead = true;
            List<Record> made = new ArrayList<>(sRecords);
            sRecords.clear();
            try
            {
                if (file.isFile())
                    load(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
            catch (IOException e)
            {
                // no record to start from
            }
            for (Record r : made)
            {
                sRecords.removeIf(old -> old.userId.equals(r.userId));
                sRecords.add(r);
            }
        }
        return sRecords;
    }

    private static void load(String xml)
    {
        final Record[] current = new Record[1];
        final StringBuilder text = new StringBuilder();
        EpubBook.scan(xml, new EpubBook.TagHandler()
        {
            @Override
            public void start(String name, Map<String, String> attrs, boolean selfClosing)
            {
                text.setLength(0);
                if (name.equals("credentials"))
                    current[0] = new Record();
                else if (name.equals("username") && current[0] != null)
                    current[0].method = attrs.containsKey("method") ? attrs.get("method") : "";
            }

            @Override
            public void end(String name)
            {
                if (current[0] == null)
                    return;
                if (name.equals("user"))
                    current[0].userId = text.toString();
                else if (name.equals("username"))
                    current[0].userName = text.toString();
                else if (name.equals("credentials") && current[0].userId != null)
                {
                    sRecords.add(current[0]);
                    current[0] = null;
                }
            }

            @Override
            public void text(String t)
            {
                text.append(t);
            }
        });
    }

    private static void save()
    {
        File file = file();
        if (file == null)
            return;
        try
        {
            Files.write(file.toPath(), recordXml().getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            // kept in memory for this run
        }
    }

    private static File file()
    {
        Context context = RMSDK_API.appContext();
        return (context != null) ? new File(context.getFilesDir(), "rmsdk-activation.xml") : null;
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
