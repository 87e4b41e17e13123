/*
 * Records wall-clock timestamps in a three-level tree of placement, group and slot, driven by
 * RequestTimingListener callbacks, and writes a plain-text report to external storage when a
 * placement ends. All state lives in the placements map of one shared instance. Callbacks for a
 * placement id have effect only after placementRequestStarted has registered it. Groups are
 * created only by groupStarted, while slots can be created by slotStarted or by either wire
 * callback. Each report is built on a single background thread three seconds after the end
 * callback, and only if setContext has supplied a Context.
 */
package com.welrenex.timings;

import android.content.Context;
import android.os.Environment;

import welrenex.RequestTimingListener;
import welrenex.Logger;
import welrenex.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ReflectedTimingsReporter implements RequestTimingListener
{
    private static final Logger logger = LoggerFactory.getLogger(ReflectedTimingsReporter.class);

    /**
     * Keyed by placement id. A second start with the same id replaces the earlier entry along with
     * every group and slot recorded under it.
     */
    private final Map<String, PlacementTiming> placements = new HashMap<String, PlacementTiming>();
    /**
     * One worker thread, so reports run one at a time, in the order the end callbacks queued them,
     * and off the caller's thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ReflectedTimingsReporter instance = new ReflectedTimingsReporter();
    private Context context;

    public static ReflectedTimingsReporter getInstance() {
        return instance;
    }

    /**
     * Only the application context is kept. Until this runs, context is null and every queued
     * report returns before writing anything.
     */
    public void setContext(Context ctx) {
        this.context = ctx.getApplicationContext();
    }

    @Override
    public void placementRequestStarted(String placementId) {
        logger.debug("timings placement started " + placementId);
        PlacementTiming placement = new PlacementTiming(placementId);
        placements.put(placementId, placement);
        placement.start();
    }

    @Override
    public void slotParamsBeforeRequest(String placementId, String groupId, String slotId, Map<String, String> params) {
        PlacementTiming placement = placements.get(placementId);
        if (placement == null) return;

        GroupTiming group = placement.getGroups().get(groupId);
        if (group == null) return;

        SlotTiming slot = group.getSlots().get(slotId);
        if (slot == null) return;

        slot.setRequestParams(params);
    }

    @Override
    public void slotParamsAfterRequest(String placementId, String groupId, String slotId, Map<String, String> params) {
        PlacementTiming placement = placements.get(placementId);
        if (placement == null) return;

        GroupTiming group = placement.getGroups().get(groupId);
        if (group == null) return;

        SlotTiming slot = group.getSlots().get(slotId);
        if (slot == null) return;

        slot.setResponseParams(params);
    }

    @Override
    public void placementRequestEnded(String placementId) {
        // The lookup comes before the log line, so an unknown id is still logged and then ignored
        // without queuing a report.
        final PlacementTiming placement = placements.get(placementId);
        logger.debug("timings placement ended " + placementId);
        if (placement == null) return;
        // The end time is stamped here on the caller's thread, so the reported callback time does
        // not include the three-second delay below.
        placement.end();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The report reads the live maps only after this pause, so group and slot
                    // callbacks arriving within three seconds of the end still appear in it.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (context == null) {
                   return;
                }

                StringBuilder sb = new StringBuilder();
                sb.append("Placement: "+placement.placementId+"\r\n");
                sb.append("Request Start Time: "+placement.getStartTime()+"UTC ms\r\n");
                sb.append("Request End Time: "+placement.getEndTime()+"UTC ms\r\n");
                // For example, a start of 1000 and an end of 1450 give "450ms".
                sb.append("WelreNex Callback: "+(placement.getEndTime() - placement.getStartTime())+"ms\r\n");
                // PlacementTiming always starts with an empty map, so in practice only the size
                // check decides whether the groups section is written.
                if (placement.getGroups() != null && placement.getGroups().size() > 0) {
                    sb.append("\r\nGroups Timing\r\n");

                    for (Map.Entry<String, GroupTiming> group: placement.getGroups().entrySet())
                    {
                        sb.append("Group "+group.getValue().getGroupId()+" Start Time:"+group.getValue().getStartTime()+"UTC ms\r\n");
                        sb.append("Group "+group.getValue().getGroupId()+" End Time:"+group.getValue().getEndTime()+"UTC ms\r\n");
                        // A group that never received groupEnded still has an end time of 0, so
                        // with a start of 1000 its elapsed time prints as -1000ms.
                        sb.append("Group "+group.getValue().getGroupId()+" Elapsed Time:"+(group.getValue().getEndTime() - group.getValue().getStartTime())+"ms\r\n");
                        for (Map.Entry<String, SlotTiming> slot: group.getValue().getSlots().entrySet())
                        {
                            sb.append("Slot:\r\n"+slot.getValue().getSlotId()+"\r\n");
                            // A slot created only by slotRequestStarted never had start() called,
                            // so its start time prints as 0.
                            sb.append("Start Time:"+slot.getValue().getStartTime()+"UTC ms\r\n");
                            sb.append("End Time:"+slot.getValue().getEndTime()+"UTC ms\r\n");
                            sb.append("Slot Total Time:"+(slot.getValue().getEndTime()-slot.getValue().getStartTime())+"ms\r\n\r\n");
                            sb.append("Request Wire Start Time:"+slot.getValue().getWireStartTime()+"UTC ms\r\n");
                            sb.append("Request Wire End Time:"+slot.getValue().getWireEndTime()+"UTC ms\r\n");
                            sb.append("Request Wire Elapsed Time:"+(slot.getValue().getWireEndTime() - slot.getValue().getWireStartTime())+"ms\n\n");
                        }

                    }
                }

                // The name uses the time of writing in milliseconds. Two reports written in the
                // same millisecond get the same name, and the later one replaces the earlier
                // through the delete below.
                String filename = "timings_"+System.currentTimeMillis()+".txt";
                String text = sb.toString();

                File sdCard = Environment.getExternalStorageDirectory();
                // The reports go under the external storage root in welrenex/timings, and mkdirs
                // creates that path if it is missing.
                File timingsDir = new File(sdCard.getPath() + "/welrenex/timings");
                // Write this report to its own file, then append it to the combined file.
                try {
                    File file = new File(timingsDir, filename);
                    timingsDir.mkdirs();
                    // Deleting first means an existing file of the same name is replaced rather
                    // than appended to.
                    if (file.exists()) file.delete();
                    file.createNewFile();

                    // A failure anywhere in this block is logged and does not stop the
                    // combined-file block that follows, which has its own try.
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(text.getBytes());
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    logger.error("timings ERROR writting file", e);
                }

                try {
                    File file = new File(timingsDir, "all_timings.txt");
                    timingsDir.mkdirs();
                    if (!file.exists()) file.createNewFile();

                    // The true flag opens the file in append mode, so each report is added after
                    // the previous ones.
                    FileOutputStream fos = new FileOutputStream(file, true);
                    fos.write(text.getBytes());
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    logger.error("timings ERROR writting file", e);
                }
            }
        });

    }

    @Override
    public void groupStarted(String placementId, String groupId) {
        PlacementTiming placement = placements.get(placementId);
        if (placement == null) return;

        GroupTiming group = placement.getGroups().get(groupId);
        if (group == null) {
            group = new GroupTiming(groupId);
            placement.getGroups().put(groupId, group);
            group.start();
        }
    }

    @Override
    public void groupEnded(String placementId, String groupId) {
        PlacementTiming placement = placements.get(placementId);
        if (placement == null) return;

        GroupTiming group = placement.getGroups().get(groupId);
        if (group == null) return;

        group.end();
    }

    @Override
    public void slotStarted(String placementId, String groupId, String slotId) {
        PlacementTiming placement = placements.get(placementId);
        if (placement == null) return;

        GroupTiming group = placement.getGroups().get(groupId);
        if (group == null) return;

        SlotTiming slot = group.getSlots().get(slotId);
        if (slot == null) {
            slot = new SlotTiming(slotId);
            slot.start();
            group.getSlots().put(slotId, slot);
        }
    }

    @Override
    public void slotEnded(String placementId, String groupId, String slotId) {
        PlacementTiming placement = placements.get(placementId);
        if (placement == null) return;

        GroupTiming group = placement.getGroups().get(groupId);
        if (group == null) return;

        SlotTiming slot = group.getSlots().get(slotId);
        if (slot == null) return;

        slot.end();
    }

    @Override
    public void slotRequestStarted(String placementId, String groupId, String slotId) {
        PlacementTiming placement = placements.get(placementId);
        if (placement == null) return;

        GroupTiming group = placement.getGroups().get(groupId);
        if (group == null) return;

        if (group.getSlots().get(slotId) == null) {
            SlotTiming slot = new SlotTiming(slotId);
            slot.startWire();
            group.getSlots().put(slotId, slot);
        } else {
            SlotTiming slot = group.getSlots().get(slotId);
            slot.startWire();
        }
    }

    @Override
    public void slotRequestEnded(String placementId, String groupId, String slotId) {
        PlacementTiming placement = placements.get(placementId);
        if (placement == null) return;

        GroupTiming group = placement.getGroups().get(groupId);
        if (group == null) return;

        if (group.getSlots().get(slotId) == null) {
            SlotTiming slot = new SlotTiming(slotId);
            slot.endWire();
            group.getSlots().put(slotId, slot);
        } else {
            SlotTiming slot = group.getSlots().get(slotId);
            slot.endWire();
        }
    }

    /**
     * Holds two separate intervals, the slot span and the wire span. Each timestamp stays 0 until
     * its stamping method is called.
     */
    static final class SlotTiming {
        private final String slotId;
        private long slotStartTime;
        private long slotEndTime;
        private long wireStartTime;
        private long wireEndTime;
        private Map<String, String> requestParams = new HashMap<String, String>();
        private Map<String, String> responseParams = new HashMap<String, String>();

        public void startWire() {
            wireStartTime = System.currentTimeMillis();
        }

        public void endWire() {
            wireEndTime = System.currentTimeMillis();
        }

        public long getWireStartTime() {
            return wireStartTime;
        }

        public long getWireEndTime() {
            return wireEndTime;
        }

        public SlotTiming(String slotId) {
            this.slotId = slotId;
        }

        public String getSlotId() {
            return slotId;
        }

        public long getStartTime() {
            return slotStartTime;
        }

        public void start() {
            slotStartTime = System.currentTimeMillis();
        }

        public long getEndTime() {
            return slotEndTime;
        }

        public void end() {
            slotEndTime = System.currentTimeMillis();
        }

        /**
         * Keeps the caller's map itself rather than a copy, replacing the empty map created with
         * the slot.
         */
        public void setRequestParams(Map<String,String> params) {
            requestParams = params;
        }

        public void setResponseParams(Map<String,String> params) {
            responseParams = params;
        }
    }

    static final class GroupTiming {
        private final String groupId;
        private long startTime;
        private long endTime;
        /**
         * Keyed by slot id. getSlots returns this same map, and the reporter adds entries to it
         * directly.
         */
        private Map<String, SlotTiming> slots = new HashMap<String, SlotTiming>();

        public GroupTiming(String groupId) {
            this.groupId = groupId;
        }

        public String getGroupId() {
            return groupId;
        }

        public long getStartTime() {
            return startTime;
        }

        public void start() {
            startTime = System.currentTimeMillis();
        }

        public long getEndTime() {
            return endTime;
        }

        public void end() {
            endTime = System.currentTimeMillis();
        }

        public Map<String,SlotTiming> getSlots() {
            return slots;
        }
    }

    static final class PlacementTiming {
        private final String placementId;
        private long startTime;
        private long endTime;
        /**
         * Keyed by group id and returned as-is by getGroups, so groupStarted inserts into it
         * directly. The reporter also reads placementId from this class as a field, not through a
         * getter.
         */
        private Map<String, GroupTiming> groups = new HashMap<String, GroupTiming>();

        public PlacementTiming(String placementId) {
            this.placementId = placementId;
        }

        public long getStartTime() {
            return startTime;
        }

        public void start() {
            startTime = System.currentTimeMillis();
        }

        public long getEndTime() {
            return endTime;
        }

        public void end() {
            endTime = System.currentTimeMillis();
        }

        public Map<String,GroupTiming> getGroups() {
            return groups;
        }
    }
}
