/*
 * Converts folder names between the server's fixed English names and the labels in the device's
 * string resources. The static translToServerFolder maps a label to its server name and
 * localizedFolderName maps back; both return any unmatched name unchanged. The instance
 * translToServerFolder instead looks names up in a static map shared by every instance.
 */
package com.misabex.econtact.model;

import android.content.Context;

import com.misabex.econtact.R;

import java.util.HashMap;

public class CompanyData {
    public String CompanyHomePage;
    public String CompanyShare;
    public String Network;
    public String Private;
    public String PrivateHomePage;
    public String PublicShare;

    private static HashMap<String,String> localizedMap=new HashMap<>();

    public CompanyData(Context context){
    }

    /**
     * Returns null for any name that is not a key in localizedMap.
     */
    public String translToServerFolder(String localizedName){
        return localizedMap.get(localizedName);
    }

    public static String translToServerFolder(String localizedName, Context context){
        String res = localizedName;
        String companyHomePage = (String) context.getResources().getText(R.string.Company_HomePage);
        String companyShare = (String) context.getResources().getText(R.string.Company_Share);
        String networkShare = (String) context.getResources().getText(R.string.Network_Share);
        String privateText = (String) context.getResources().getText(R.string.Private);
        String privateHomePage = (String) context.getResources().getText(R.string.Private_HomePage);
        String publicShare = (String) context.getResources().getText(R.string.Public_Share);

        String photoFolder = (String) context.getResources().getText(R.string.photo_folder);
        String videoFolder = (String) context.getResources().getText(R.string.video_folder);

        // Photo and video are tested apart from the else-if chain below; after res becomes "Photo"
        // or "Video", the chain compares that English value against the labels.
        if (res.equals(photoFolder)) res="Photo";
        if (res.equals(videoFolder)) res="Video";

        // The first matching label wins, e.g. a name equal to the Company_Share label returns
        // "Company Share"; a plain user folder name matches none and comes back as given.
        if (res.equals(companyHomePage)) res="Company HomePage";
        else if (res.equals(companyShare)) res="Company Share";
        else if (res.equals(networkShare)) res="Network Share";
        else if (res.equals(privateText)) res="Private";
        else if (res.equals(privateHomePage)) res="Private HomePage";
        else if (res.equals(publicShare)) res="Public Share";
        return res;
    }

    /**
     * Reverse of the static translToServerFolder: each known server name becomes the current
     * locale's label, other names pass through, and a null name throws at the first equals call.
     */
    public static String localizedFolderName(String serverName, Context context){
        String res = serverName;
        if (res.equals("Photo")) res=context.getString(R.string.photo_folder);
        if (res.equals("Video")) res=(String) context.getResources().getText(R.string.video_folder);
        if (res.equals("Company HomePage")) res=(String) context.getResources().getText(R.string.Company_HomePage);
        else if (res.equals("Company Share")) res=(String) context.getResources().getText(R.string.Company_Share);
        else if (res.equals("Network Share")) res=(String) context.getResources().getText(R.string.Network_Share);
        else if (res.equals("Private")) res=(String) context.getResources().getText(R.string.Private);
        else if (res.equals("Private HomePage")) res=(String) context.getResources().getText(R.string.Private_HomePage);
        else if (res.equals("Public Share")) res=(String) context.getResources().getText(R.string.Public_Share);
        return res;
    }
}
