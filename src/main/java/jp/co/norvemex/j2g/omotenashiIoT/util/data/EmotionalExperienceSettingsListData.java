/*
 * Holds one entry of the emotional experience settings list. kind starts at 2 and calendar at the
 * current date and time, while emotionalDate stays null until set.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.data;

import java.util.Calendar;

public class EmotionalExperienceSettingsListData {
    public  String  emotionalDate;
    public  Calendar calendar;
    public  int kind;

    public EmotionalExperienceSettingsListData(){
        emotionalDate = null;
        calendar = null;
        kind = 2;

        calendar = Calendar.getInstance();

    }
    
    
}
