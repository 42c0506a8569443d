/*
 * Groups the user's notes, reports and danger areas into one result; each list starts empty rather
 * than null, so callers can add to it without checks.
 */
package mobi.vallefen.helpers;

import java.util.ArrayList;

import mobi.vallefen.models.objects.UserDangerArea;
import mobi.vallefen.models.objects.UserNote;
import mobi.vallefen.models.objects.UserReport;

public class UserDrivenAsyncData {
    public ArrayList<UserNote> userNotes;
    public ArrayList<UserReport> userReports;
    public ArrayList<UserDangerArea> userDangerAreas;

    public UserDrivenAsyncData() {
        this.userNotes = new ArrayList<>();
        this.userReports = new ArrayList<>();
        this.userDangerAreas = new ArrayList<>();
    }
}
