package kd.imc.bdm.common.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

public class UUID {

    private static final AtomicLong SEQ = new AtomicLong();

    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 批次号: the time to the millisecond and a sequence, so no two calls give the same number.
     */
    public static String getBatchNumber() {
        return DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").format(LocalDateTime.now()) + SEQ.incrementAndGet();
    }
}
