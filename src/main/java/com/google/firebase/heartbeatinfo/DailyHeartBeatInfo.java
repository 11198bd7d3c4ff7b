/*
 * Contract for asking, per heartbeat tag, which kind of heartbeat is due; the answer is one of
 * four HeartBeat values with numeric codes 0 to 3.
 */
package com.google.firebase.heartbeatinfo;

public interface DailyHeartBeatInfo {
    public enum HeartBeat {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int code;

        HeartBeat(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    HeartBeat getHeartBeatCode(String heartBeatTag);
}
