/**
 * Stand-in for the speaker-detection (diarization) service: its DELETE of a meeting's speakers
 * answers {"resultCode": 0, "meetingId": id} and adds the meeting id as a line to
 * target/stubs/diarization-resets.txt.
 */
class Diarization {
    static void register() {
        StubServer.ROUTES.put("/diarization/v1/meeting/*", r -> {
            String[] parts = r.path.split("/");
            if (!r.method.equals("DELETE") || parts.length != 6 || !parts[5].equals("speakers")) {
                return 404;
            }
            StubServer.save("diarization-resets.txt", (parts[4] + "\n").getBytes(), true);
            return StubServer.object("resultCode", 0, "meetingId", parts[4]);
        });
    }
}
