/*
 * Holds the host names, ports and endpoint paths used to reach the login and storage services, as
 * one process-wide instance. getInstance is synchronized and creates the instance on its first
 * call, so every caller shares one object. Any change to its public fields is seen everywhere.
 * Connector appends the Storage paths to a server host to build request URLs.
 */
package com.misabex.helper;

public class ServerSettings
{
    public String SERVER_DEFAULT_HOST;
    public String SERVER_DEFAULT_PORT;
    public String SERVER_DEFAULT_PATH_LOGIN;

    public String Authenticate_Server;
    public String Authenticate_Port;
    public String Authenticate_Path;

    public String Storage_GetDir;
    public String Storage_GetFile;
    public String Storage_GetDiskUsage;
    public String Storage_GetItemInfo;
    public String Storage_SetItemInfo;
    public String Storage_Delete;
    public String Storage_Copy;
    public String Storage_Rename;
    public String Storage_Drop;
    public String Storage_Upload;
    public String Storage_NewFolder;

    /**
     * volatile, together with the synchronized getter, makes sure every thread sees a fully built
     * instance.
     */
    private volatile static ServerSettings instance;

    /**
     * Protected, so instances come from getInstance, subclasses or package classes. The values set
     * here are only defaults, since the public fields can be overwritten later.
     */
    protected ServerSettings()
    {
        this.SERVER_DEFAULT_HOST = "auth.server.example";
        this.SERVER_DEFAULT_PORT = "80";
        this.SERVER_DEFAULT_PATH_LOGIN = "/-/vo/public/login.authenticate";

        this.Authenticate_Server = "auth.server.example";
        this.Authenticate_Port = "80";
        this.Authenticate_Path = "/-/vo/public/login.authenticate";

        this.Storage_GetDir = "/storage/bin/api/get_dir.cgi";
        this.Storage_GetFile = "/storage/bin/api/get_file.cgi";
        this.Storage_GetDiskUsage = "/storage/bin/api/diskusage.cgi";
        this.Storage_GetItemInfo = "/storage/bin/api/get_item_info.cgi";
        this.Storage_SetItemInfo = "/storage/bin/api/set_item_info.cgi";
        this.Storage_Delete = "/storage/bin/api/delete.cgi";
        this.Storage_Copy = "/storage/bin/api/copymove.cgi";
        this.Storage_Rename = "/storage/bin/api/rename.cgi";
        this.Storage_Drop = "/storage/bin/api/dropto.cgi";
        this.Storage_Upload = "/storage/bin/api/put_file.cgi";
        this.Storage_NewFolder = "/storage/bin/api/newfolder.cgi";
    }

    public static synchronized ServerSettings getInstance()
    {
        if(instance == null)
        {
            instance = new ServerSettings();
        }

        return instance;
    }
}
