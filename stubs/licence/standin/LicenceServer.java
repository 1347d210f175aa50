/*
 * Stand-in for the app's online licence server, which cannot be reached from here. It answers
 * every licence request with a refusal, so the app always runs unlicensed.
 */
package licence.standin;

public class LicenceServer {

    public interface Answer {
        void onAnswer(boolean licensed, String reason);
    }

    public static void request(String packageName, String deviceId, Answer answer) {
        answer.onAnswer(false, "not licensed");
    }
}
