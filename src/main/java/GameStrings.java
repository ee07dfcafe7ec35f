/**
 * Holds the shared text and addresses used by the game: the server address that the info form's
 * visit command opens, the message address used by GameLauncher, and two equal three-paragraph
 * notice text arrays.
 */
public final class GameStrings {
    public static String serverUrl = "http://wap.starlight.example";
    /**
     * Where GameLauncher sends the three paying messages; a fictional number.
     */
    public static String smsUrl = "sms://+15555550100";
    /**
     * Three notice paragraphs; the first two end with blank lines so that they read as separate
     * blocks when drawn one after another.
     */
    public static final String[] noticeTexts = {"本游戏首次玩0元，晨风破解可终身免费使用，若您同意支付请按确认键，系统代您发送三条信息\n\n要成为球王，就要靠玩家您的慧眼与机敏，以爆裂之势洞穿对手的球门，以囊中取物之威夺回奖杯。\n\n",
                                                "足坛已平寂多年未有球王出现，此次冠军杯3对3足球赛开战，各队英豪纷纷出征，球王是否否在本次比赛中诞生，足球的新的时代能否来临，需要您的机智和灵敏\n\n", "超炫的动作设计，精彩的进球特写，华丽的必杀技效果，给你身临其境的感觉，爆裂球王的入球表演马上开始！！"};
    public static final String[] backupNoticeTexts = {"本游戏首次玩0元，晨风破解可终身免费使用，若您同意支付请按确认键，系统代您发送三条信息\n\n要成为球王，就要靠玩家您的慧眼与机敏，以爆裂之势洞穿对手的球门，以囊中取物之威夺回奖杯。\n\n",
                                                      "足坛已平寂多年未有球王出现，此次冠军杯3对3足球赛开战，各队英豪纷纷出征，球王是否否在本次比赛中诞生，足球的新的时代能否来临，需要您的机智和灵敏\n\n", "超炫的动作设计，精彩的进球特写，华丽的必杀技效果，给你身临其境的感觉，爆裂球王的入球表演马上开始！！"};

}
