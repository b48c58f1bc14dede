package com.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.entities.LogEntry;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.services.aria.AriaDatabaseService;
import com.sdk.common.utils.json.CustomCommandDeserializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * LOG_SAVE_TRX as the server sends it: decoded by the command deserializer and run against the
 * Room offline log (rows per field; a value that is a %NAME% flow variable is not logged, a value
 * that merely holds a percent sign is).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OfflineLogTest {

    private static final String COMMAND = "{\"CMD\":\"LOG_SAVE_TRX\",\"DETAILS\":{\"CMD_ID\":\"l1\","
            + "\"DATA\":{\"TR_ID\":\"T1\",\"DISCOUNT\":\"50%\",\"PAN\":\"%RC_PAN%\",\"AMT\":\"1050\"}}}";

    @Test
    public void logSaveTrxStoresOneRowPerLoggedField() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AriaDatabaseService.getInstance().init(context);
        AbstractCommand command = new GsonBuilder()
                .registerTypeAdapter(AbstractCommand.class, new CustomCommandDeserializer())
                .create().fromJson(COMMAND, AbstractCommand.class);

        // Room refuses the main thread; the program runs commands on the executor's thread.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            TerminalMessage result = worker.submit(() -> command.execute(context)).get();
            assertNull(result.getErrorCode());
            List<LogEntry> rows = worker.submit((Callable<List<LogEntry>>) () ->
                    DatabaseService.getInstance().getService().logSaveDataDAO().getAll()).get();

            Map<String, String> stored = new HashMap<>();
            for (LogEntry row : rows) {
                assertEquals("T1", row.getTrxId());
                stored.put(row.getFieldName(), row.getFieldValue());
            }
            Map<String, String> expected = new HashMap<>();
            expected.put("TR_ID", "T1");
            expected.put("DISCOUNT", "50%");
            expected.put("AMT", "1050");
            assertEquals(expected, stored);
        } finally {
            worker.shutdownNow();
        }
    }
}
