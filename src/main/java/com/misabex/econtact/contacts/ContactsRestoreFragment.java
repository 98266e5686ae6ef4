/*
 * Lists the vCard files in a remote "/Private" folder and lets the user pick one in restore mode.
 * The pick is sent to ContactDownloadActivity, and after a confirmation the downloaded file is
 * handed to the Contacts app's vCard importer through a FileProvider URI. The single selection
 * lives in restoreMap, keyed by list position; the row click handler writes it, and the adapter
 * reads it to colour rows. Startup runs in a fixed order: auth data is loaded, the empty state is
 * shown, then the listing request may switch to the list. The file also parses vCard bytes as v2.1
 * then v3.0, imports entries on a worker thread and deletes all device contacts.
 */
package com.misabex.econtact.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.misabex.econtact.ContactDownloadActivity;
import com.misabex.econtact.R;
import com.misabex.econtact.model.AuthData;
import com.misabex.econtact.model.RestoreContactEntity;
import com.misabex.econtact.requests.FutureResponse;
import com.misabex.econtact.service.AccountStorage;
import com.misabex.econtact.util.Sys;
import com.misabex.econtact.vcard.ParseRequest;
import com.misabex.econtact.vcard.VCardParseListener;
import com.misabex.econtact.vcard.VCardProcessor;
import com.misabex.helper.Utility;
import com.android.vcard.VCardEntry;
import com.android.vcard.VCardEntryCounter;
import com.android.vcard.VCardParser;
import com.android.vcard.VCardParser_V21;
import com.android.vcard.VCardParser_V30;
import com.android.vcard.VCardSourceDetector;
import com.android.vcard.exception.VCardNestedException;
import com.android.vcard.exception.VCardVersionException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The back-stack and control-layout hooks let the host ask for the toolbar layout and title;
 * canGoBack returns false.
 */
public class ContactsRestoreFragment extends ListFragment implements View.OnClickListener, BackStackListener, ControlLayoutInterface {

    private ViewFlipper contentFlipper;
    /**
     * Remote folder listed at start. It is also the prefix of the download path, so "home.vcf"
     * becomes "/Private/home.vcf".
     */
    private static String privateFolderPath = "/Private";
    private List<String> list = null;
    /**
     * Raw listing rows, kept only for .vcf names and in the same order as list, so one adapter
     * position indexes both.
     */
    private ArrayList<String[]> currentList ;
    private ArrayAdapter<String> filelist;
    private AuthData mauthData;

    /**
     * Row clicks are ignored while this is false; only setRestoreMode changes it.
     */
    private boolean restoreMode = false;
    private View restoreContactsNav;
    private View wantToRestoreView;
    private View restoreNowView;

    private boolean   hasContacts = false;



    /**
     * Request code for the system vCard import started by restoreContacts; onActivityResult acts
     * on no code but the download one.
     */
    private static final int REQUESTCODE_IMPORTVCARD = 888;
    public static final int VCARD_VERSION_AUTO_DETECT = 0;
    /**
     * Stored in the ParseRequest as its version: 1 when the v2.1 parser accepted the file, 2 when
     * the v3.0 retry did.
     */
    public static final int VCARD_VERSION_V21 = 1;
    public static final int VCARD_VERSION_V30 = 2;

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to retry the restore.
     */
    private final int PERMISSION_WRITE_CONTACT_CODE = 140;
    /**
     * Request code for the download activity; only this code with a success result leads to the
     * import prompt.
     */
    private final int DOWNLOAD_FILE_CODE = 166;
    private final int CONTACT_RESTORE_CODE = 155;



    /**
     * Holds zero or one entry, because onListItemClick clears the map before each put.
     * handleRestore reads its first entry, and FileList.getView reads it to colour rows.
     */
    private HashMap<Integer,RestoreContactEntity> restoreMap = new HashMap<>();
    /**
     * Cancelled in onDetach when set, so a running task does not outlive the attachment.
     */
    private AsyncTask restoreTask;

    private final GetRestoreFileResponse restoreFileResponse = new GetRestoreFileResponse() {
        @Override
        public void getInfoSuccess() {

        }

        @Override
        public void onGetFileComplete(String localPath , boolean successfull) {
        }
    };


    public ContactsRestoreFragment() {
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * currentList must exist before the listing callback appends to it. onNoContacts needs the
     * view, which exists by now, and it shows the empty page until buildDirList finds at least one
     * file.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mauthData = AccountStorage.getInstance().getAuthData();
        currentList = new ArrayList<>();
        onNoContacts();
        initialize();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Swaps the toolbar title for the nav bar holding Cancel, and swaps the "want to restore"
     * prompt for "restore now". It needs the views found in onCreateView and onViewCreated, and a
     * host that is a ContactsActivity.
     */
    void setRestoreMode(boolean flag) {
        restoreMode = flag;
        if (flag) {
            ((ContactsActivity) getActivity()).getToolbarTitle().setVisibility(View.GONE);
            restoreContactsNav.setVisibility(View.VISIBLE);
            wantToRestoreView.setVisibility(View.GONE);
            restoreNowView.setVisibility(View.VISIBLE);
        } else {
            ((ContactsActivity) getActivity()).getToolbarTitle().setVisibility(View.VISIBLE);
            restoreContactsNav.setVisibility(View.GONE);
            restoreNowView.setVisibility(View.GONE);
            wantToRestoreView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The nav bar is taken from the host's fragment toolbar, not from this layout. The toolbar
     * must already hold fragmentControl, because onViewCreated looks up btnCancel inside it.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v  = inflater.inflate(R.layout.contacts_restore_fragment, container, false);
        restoreContactsNav = ((ContactsActivity) getActivity()).getFragmentToolbar().findViewById(R.id.fragmentControl);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentFlipper = (ViewFlipper) view.findViewById(R.id.contentFlipper);
        wantToRestoreView = view.findViewById(R.id.wantToRestoreView);
        restoreNowView = view.findViewById(R.id.restoreNowView);

        Button btnCancel = (Button)restoreContactsNav.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        restoreNowView.setOnClickListener(this);
        wantToRestoreView.setOnClickListener(this);

        // The footer is added before buildDirList sets the adapter. It follows the data rows, so
        // positions 0..n-1 still match list and currentList.
        View v = getActivity().getLayoutInflater().inflate(R.layout.backup_now_footer, getListView(), false);
        getListView().addFooterView(v);

        // Forces the list to fill its parent's height.
        ViewGroup.LayoutParams params = getListView().getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getListView().setLayoutParams(params);
        getListView().requestLayout();
    }

    /**
     * The prompt enters restore mode, the nav Cancel leaves it, and "restore now" starts the
     * download.
     */
    @Override
    public void onClick(View view) {

        int id = view.getId();
        switch (id){
            case R.id.wantToRestoreView:
                setRestoreMode(true);
                break;
            case R.id.btnCancel:
                setRestoreMode(false);
                // Leaving restore mode drops the selection so no file stays highlighted; a failed
                // listing left no list to redraw.
                restoreMap.clear();
                if (filelist != null) {
                    filelist.notifyDataSetChanged();
                }
                break;
            case R.id.restoreNowView:
                handleRestore();
                break;
            default:
                break;
       }
    }

    /**
     * There are three outcomes: no selection shows a warning; with contact permission the download
     * starts; without it permission is requested. onRequestPermissionsResult calls this again when
     * the first result is granted, and restoreMap is untouched in between, so the same file is
     * used.
     */
    private void handleRestore() {
         if(restoreMap.isEmpty()){
             Utility.showMessage(getActivity(),(String) getResources().getText(R.string.Warning),
                     (String) getResources().getText(R.string.please_select_one_file));
         } else if(Utility.canReadWriteContacts(getContext())){

            // The map holds at most one entry, so the first one is the selection. Its name and
            // "/Private/..." path are the download extras.
            Map.Entry<Integer,RestoreContactEntity> entry = restoreMap.entrySet().iterator().next();
            Intent intent = new Intent( getActivity(), ContactDownloadActivity.class);
            intent.putExtra( ContactDownloadActivity.DOWNLOAD_FILE_NAME, entry.getValue().name);
            intent.putExtra( ContactDownloadActivity.DOWNLOAD_FILE_URL, entry.getValue().path);
            startActivityForResult(intent, DOWNLOAD_FILE_CODE);

           }
         else{
             String[] writePerm = Utility.contactPermissions;
             requestPermissions(writePerm, PERMISSION_WRITE_CONTACT_CODE);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        if(restoreTask != null)
            restoreTask.cancel(true);
    }

    public void initialize() {
        getDir(privateFolderPath);
    }

    /**
     * The dialog cannot be cancelled, and the callback dismisses it first on every outcome. An
     * exception wins over a server message, which wins over a body. If all three are null, nothing
     * happens and the empty page stays.
     */
    private void getDir(String dir) {

        final ProgressDialog progressDialog = new ProgressDialog( getActivity() );
        progressDialog.setMessage( getString(R.string.Loading)+"..." );
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        new FileListRequest(getActivity(), dir, new FutureResponse<ArrayList<String[]>>() {

            @Override
            public void onComplete(String serr, Exception e, ArrayList<String[]> mbody) {
                progressDialog.dismiss();

                if (e != null) {
                    Utility.showMessageContext(getActivity(), "",
                            getString(R.string.error_unknown));
                    return;
                }
                if (serr != null) {
                    Utility.showMessageContext(getActivity(), "", serr);
                    return;
                }
                if (mbody != null) {
                    buildDirList(mbody);
                    return;
                }

            }
        }).startRequest();

    }

    // Building Directory Listing
    private void buildDirList(ArrayList<String[]> rows) {

        // rows[0] is a header: [0] "true" means success, and [1] is then the entry count n. Rows
        // 1..n have the name at [0] and the type at [3]. With header {"true","3"} the loop reads
        // rows 1 to 3. A non-numeric count throws out of this method, because the parse is outside
        // the try.
        list = new ArrayList<String>();

        // An empty response leaves both lists empty. An empty adapter is still set, and the empty
        // page stays.
        if (rows.size() > 0) {

            String[] header = rows.get(0);

            boolean b = header[0].equals("true");

            if (!b) {

                // A first line without a message part is shown itself.
                String sMsg = header.length > 1 ? header[1] : header[0];

                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setIcon(
                        R.drawable.icon_whatistorage).setTitle(sMsg).setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        }).show();

            } else {

                int n = Integer.parseInt(header[1]);

                String[] row;
                // Any failure on a row stops the loop and keeps what was collected so far.
                // Examples are n larger than the row count, or a row with fewer than four columns.
                for (int i = 1; i <= n; i++) {
                    try {
                        row = rows.get(i);

                        // Both branches take the name at [0], so the type column does not change
                        // what is shown.
                        String sEntry = row[3].equals("folder") ? row[0] : row[0];
                        // The match ignores case: "Backup.VCF" is kept and "notes.txt" is dropped.
                        if (sEntry.toLowerCase().endsWith(".vcf")) {

                            list.add(sEntry);
                            currentList.add(row);
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }
        try {
            // The adapter shares list with this method, and it reads restoreMap on each redraw.
            filelist = new FileList(new WeakReference<Context>(getContext()), R.layout.explorer_list_row, list, currentList,mauthData, restoreFileResponse);

            // Only a non-empty listing moves the flipper to the list; otherwise the empty page set
            // earlier stays.
            if(filelist.getCount()>0){
                onHasContacts();
            }
            setListAdapter(filelist);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void onHasContacts() {
        hasContacts = true;
        // Child 0 of the flipper is the file list and child 1 is the empty-state text.
        contentFlipper.setDisplayedChild(0);
    }

    private void onNoContacts() {
        hasContacts = false;
        TextView noContactsTextView = (TextView) getView().findViewById(R.id.noContactstext);
        noContactsTextView.setText(getString(R.string.empty_contact_files));
        contentFlipper.setDisplayedChild(1);
    }

    /**
     * Selection works as a single-choice toggle. With row 2 selected, clicking 5 leaves {5};
     * clicking 5 again empties the map. The row view is recoloured at once, and
     * notifyDataSetChanged lets getView recolour every visible row from the map. Any exception,
     * such as a position beyond currentList, is swallowed and leaves the selection unchanged.
     */
    @Override
    public void onListItemClick(ListView parent, View v, final int position, long id) {

        if(!restoreMode)
            return;

        // External storage must be mounted to select; otherwise only a message is shown.
        Boolean isSDPresent = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        if (isSDPresent) {

            try {
                String sName = currentList.get(position)[0];
                String sFilename = privateFolderPath + "/" + sName;

                if (restoreMap.isEmpty() || (restoreMap.get(position) == null) ) {

                    restoreMap.clear();
                    restoreMap.put(position, new RestoreContactEntity(sFilename, sName, position));
                    v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.picked_file_bg));
                    filelist.notifyDataSetChanged();

                } else if(restoreMap.get(position) != null) {

                    restoreMap.clear();
                    v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                    filelist.notifyDataSetChanged();
                }

            } catch (Exception e) {
            }

        } else {

            Utility.SDCardMsg(getActivity(), getString(R.string.SDCard_Not_Found));
        }
    }


    /**
     * Called from onActivityResult with the local path of the downloaded file.
     */
    public void GetFileFromServerForContactComplete(String path) {

        final String localPath = path;

        final ProgressDialog progressDialog = new ProgressDialog( getActivity() );
        progressDialog.setTitle( getString(R.string.validating_contacts));

        validateFile(path)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        progressDialog.dismiss();
                    }
                })
                .doOnNext(new Action1<ParseRequest>() {
                    @Override
                    public void call(ParseRequest parseRequest) {
                        RestoreContactsV2 restoreContacts = new RestoreContactsV2(getActivity(), parseRequest);
                        restoreContacts.startRestore();
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if(throwable != null){
                            Utility.showMessage(getActivity(), getString(R.string.error_title),
                                    getString(R.string.failed_read_vcf));
                        }
                    }
                });


        // Cancel only closes the dialog. OK opens the file at localPath in the importer.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.prompt_restore_contacts))
                .setNegativeButton(getString(R.string.cancel), null)

                .setPositiveButton("OK" , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                File tempVCard = new File(localPath);
                openBackup(tempVCard);
            }
        }).show();
    }

    /**
     * The URI goes through FileProvider with the authority "com.misabex.econtact.provider". That
     * authority must match a provider the app declares, and the file must lie under one of its
     * paths; otherwise getUriForFile throws and the outer catch only logs.
     */
    private void openBackup(File file) {
        try {
            Log.e("Restore", "savedVCard === " + file.getAbsolutePath());
            //Open backup VCF file in Contacts app
            String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension("vcf");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            //Then try to set the Contacts app's vCard importer to handle the file
            Context context = getActivity();

            Uri uri = FileProvider.getUriForFile(getActivity(),"com.misabex.econtact.provider",file);
            intent.setDataAndType(uri, mimeType);
            // Without this grant the receiving app could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                PackageManager pm = context.getPackageManager();
                if (pm != null){
                    // Resolved activities are scanned for the stock Contacts package with an
                    // activity name containing ImportVCardActivity. On a match the intent is
                    // pinned to that package. With no match, or on an exception, it stays implicit
                    // and the system resolves the handler.
                    List<ResolveInfo> acts = pm.queryIntentActivities(intent, 0);
                    if (acts != null){
                        for (ResolveInfo act: acts){
                            ActivityInfo inf = act.activityInfo;
                            if (inf != null){
                                String pn = inf.packageName;
                                String an = inf.name;
                                if (pn != null && pn.equals("com.android.contacts") && an!=null && an.contains("ImportVCardActivity")){
                                    intent.setPackage(pn);
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                //And if anything goes wrong, we revert to basic behavior (let the user choose how to handle .vcf files)
                Log.e("Restore", "exception ==== " + e.getMessage());
            }
            // When no activity can handle the intent, startActivity throws, and the outer catch
            // logs it.
            startActivity(intent);
        }
        catch(Exception e)
        {
            Log.e("Restore", "No app for openning .vcf files installed (unlikely)");
            Log.e("Restore", "exception === " + e.getMessage());
        }

}
// validate vCard file, emits error if file is invalid
    private Observable<ParseRequest> validateFile(String filePath){

        // On subscription it emits one ParseRequest and then completes; if validation throws,
        // onError is signalled and onNext is skipped.
        final String fPath= filePath;

        return Observable.create(new Observable.OnSubscribe<ParseRequest>() {
            @Override
            public void call(Subscriber<? super ParseRequest> subscriber) {

                ParseRequest parseRequest;

                try {
                    parseRequest = validateVcardFile(fPath);

                } catch (Exception e) {
                    subscriber.onError(e);
                    subscriber.onCompleted();
                    return;
                }
                subscriber.onNext(parseRequest);
                subscriber.onCompleted();
            }
        });
    }
    // Validate vCard file
    private ParseRequest validateVcardFile(String filepath) throws Exception{

        // The whole file is read into memory, with its length cast to int, and parsed first as
        // v2.1. Only a VCardVersionException leads to a v3.0 pass over the same bytes. Every other
        // parse failure becomes an Exception carrying the failed_read_vcf text.
        byte[] mFileData;
        VCardEntryCounter mCounter;
        VCardSourceDetector mDetector;

        String errorMsg = getString(R.string.failed_read_vcf);

        try {
            // A missing or unreadable file is logged and rethrown with the same user-facing
            // message.
            RandomAccessFile rd = new RandomAccessFile(filepath, "r");
            mFileData = new byte[(int) rd.length()];
            rd.readFully(mFileData);
        }catch (Exception e){
        Sys.MyLog(e.getLocalizedMessage());
        throw new Exception(errorMsg);
        }

        boolean usedV30 = false;
        try{
            // Keeping the bytes in an array lets the v3.0 pass reread them from the start through
            // a fresh stream.
            InputStream is = new ByteArrayInputStream(mFileData);
            final VCardParser parser_v21 = new VCardParser_V21();
            try {
                try {
                    // The counter and detector are attached as interpreters, so a single parse
                    // both counts entries and estimates the vCard's source type and charset.
                    mCounter = new VCardEntryCounter();
                    mDetector = new VCardSourceDetector();
                    parser_v21.addInterpreter(mCounter);
                    parser_v21.addInterpreter(mDetector);
                    parser_v21.parse(is);
                } catch (Exception e) {
                    if (!(e instanceof VCardVersionException)) {
                        Sys.MyLog(e.getMessage());
                        throw new Exception(errorMsg);
                    }
                    // Not a v2.1 file, retry as v3.0
                    try {
                        is.close();
                    } catch (IOException e1) {}

                    is = new ByteArrayInputStream(mFileData);
                    final VCardParser parser_v30 = new VCardParser_V30();

                    try {
                        // New counter and detector instances keep the failed v2.1 pass's tallies
                        // out of the v3.0 result.
                        mCounter = new VCardEntryCounter();
                        mDetector = new VCardSourceDetector();
                        parser_v30.addInterpreter(mCounter);
                        parser_v30.addInterpreter(mDetector);
                        parser_v30.parse(is);
                    } catch (Exception e1) {
                        Sys.MyLog(e1.getMessage());
                        // A version failure keeps its type while other failures are wrapped as a
                        // plain Exception; both carry the same message.
                        if(e1 instanceof VCardVersionException)
                        throw new VCardVersionException(errorMsg);
                        else
                        throw new Exception(errorMsg);

                    }
                    // Set only after the v3.0 parse succeeds, so it decides the version constant
                    // below.
                    usedV30 = true;
                }
            } finally {
                try {
                    is.close();
                } catch (IOException e) {}
            }

        }catch (VCardNestedException e){
            Sys.MyLog("Nested Exception is found (it may be false-positive).");
            return null;
        }
        int mVCardType = usedV30 ? VCARD_VERSION_V30
                : VCARD_VERSION_V21;
        // Values come from whichever pass succeeded: bytes, path, estimated type and charset,
        // version constant and entry count. The count later becomes the restore progress maximum.
        return new ParseRequest(mFileData, filepath, mDetector.getEstimatedType(),
                mDetector.getEstimatedCharset(), mVCardType,mCounter.getCount());
    }

        private void restoreContacts(String path){
        try {
            File file = new File(path);
            Uri uri = Uri.fromFile(file);
            final Intent contactsImportIntent = new Intent(Intent.ACTION_VIEW);
            contactsImportIntent.setDataAndType(uri, "text/x-vcard");
            contactsImportIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(contactsImportIntent, REQUESTCODE_IMPORTVCARD);
        }catch (Exception e){
            Sys.MyLog(e.getLocalizedMessage());
        }
    }

    /**
     * Only a successful download continues. The selection is cleared and the rows redrawn before
     * the import prompt, and the local path must be present in the result extras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == DOWNLOAD_FILE_CODE && resultCode == ContactDownloadActivity.FILE_DOWNLOAD_SUCCESSFULL){
                restoreMap.clear();
                filelist.notifyDataSetChanged();
                GetFileFromServerForContactComplete(data.getStringExtra(ContactDownloadActivity.DOWNLOAD_FILE_LOCAL_PATH));
        }
    }

    /**
     * Only the first grant result is checked. handleRestore checks the permission again itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_CONTACT_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                handleRestore();
                }
        }
    }

    /**
     * Holds the activity weakly, so the worker's callbacks do not keep it alive. It reports parse
     * progress on a horizontal dialog whose maximum is the parsed entry count.
     */
    private static class RestoreContactsV2 implements VCardParseListener {

        private WeakReference<Activity> weakContext;
        private ParseRequest mParseRequest;

        private VCardProcessor mProcessor;
        private ProgressDialog mProgressDialog;
        Thread restoreThread;

        public RestoreContactsV2(Activity context, ParseRequest parseRequest){
            weakContext = new WeakReference<>(context);
            mParseRequest = parseRequest;
        }

        /**
         * The dialog is shown before the worker starts, so it exists when the first callback
         * arrives. VCardProcessor runs on its own thread with this object as its listener.
         */
        public void startRestore(){
            mProgressDialog = new ProgressDialog(weakContext.get());
            mProgressDialog.setMessage(weakContext.get().getString(R.string.restoring_contacts)+"...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMax(mParseRequest.entryCount);
            mProgressDialog.show();

            mProcessor = new VCardProcessor(mParseRequest,weakContext.get().getContentResolver(),this);
            restoreThread = new Thread(mProcessor);
            restoreThread.start();
        }

        /**
         * Interrupts the worker thread, so startRestore must have run first.
         */
        public void cancelRestore(){
            restoreThread.interrupt();
        }


        /**
         * Each parsed entry adds one to the bar; the update is posted to the UI thread because the
         * call arrives from the worker.
         */
        @Override
        public void onImportParsed(VCardEntry entry, int currentCount, int totalCount) {
            weakContext.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.incrementProgressBy(1);
                }
            });

        }

        /**
         * Dismissing and messaging are posted to the UI thread for the same reason as the progress
         * update.
         */
        @Override
        public void onImportFinished(ParseRequest request, Uri uri) {
            weakContext.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.dismiss();
                    Utility.showMessage(weakContext.get(),null,
                            weakContext.get().getString(R.string.contacts_restored));
                }
            });

        }

        /**
         * Unlike the other callbacks, this one touches the dialog on whatever thread calls it.
         */
        @Override
        public void onImportCanceled(ParseRequest request) {

            mProgressDialog.dismiss();
            Utility.showMessage(weakContext.get(),null,
                    weakContext.get().getString(R.string.restore_cancelled));
        }

        @Override
        public void onImportProcessed(int error) {

        }

        @Override
        public void onComplete() {

        }

}

    public interface GetRestoreFileResponse{
        void onGetFileComplete( String localPath ,boolean successfull);
        void getInfoSuccess();
    }


    /**
     * This adapter is an inner class, so it reads the fragment's restoreMap on each getView. The
     * highlight therefore follows the selection even when row views are recycled.
     */
    private class FileList extends ArrayAdapter<String> {
        private WeakReference<Context> contextWeak = null;
        private List<String> list = null;
        private int layout = 0;
        private int selectedPos = -1;
        private ProgressDialog pDialog;

        public FileList(@NonNull WeakReference<Context> ctx, int resource, List<String> fileList, ArrayList<String[]> fileInfo, AuthData authData, final GetRestoreFileResponse getRestoreFileResponse ) {
            super(ctx.get(), resource, fileList);
            contextWeak = ctx;
            list = fileList;
            layout = resource;
            selectedPos = -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String str = list.get(position);

            View v = convertView;
            // Recycled row views are reused; a layout is inflated only when none is offered.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) contextWeak.get().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layout, parent, false);
            }
            TextView tv;

            // Both branches set a colour, so a recycled view never keeps the highlight of the row
            // it showed before.
            if (restoreMap.get(position) != null) {
                v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.picked_file_bg));

            } else {
                v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            }

            tv = (TextView) v.findViewById(R.id.rowtext);
            tv.setText(str);
            // Tags the text view with its position, for example "textView3".
            tv.setTag("textView" + position);

            return v;
        }
    }

    /**
     * Deletes every device contact behind a dialog, then opens the stored file in the system
     * importer. The progress maximum is the contact count.
     */
    class RestoreContactsTask  extends AsyncTask{

        private ProgressDialog pDialog;
        private String filename;

        public RestoreContactsTask(String filename){
            this.filename = filename;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(getString(R.string.contactsdeleting)+"...");
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Integer doInBackground(Object[] objects) {
            // The raw AsyncTask arguments are cast to Void[] and passed through; deleteAllContacts
            // does not read them.
            return deleteAllContacts((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
             onDeleteFinished((Integer) o);
        }

        protected Integer deleteAllContacts(Void... objects) {

            try {
                Cursor cur = null;
                int contactsCount = 0;
                ContentResolver cr = getActivity().getContentResolver();

                // Each contact's LOOKUP_KEY is appended to CONTENT_LOOKUP_URI, and deleting that
                // URI removes the contact.
                cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                        null, null, null, null);
                contactsCount = cur.getCount();

                pDialog.setMax(contactsCount);

                while (cur.moveToNext()) {
                    String lookupKey = cur.getString(cur
                            .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

                    Uri uri = Uri.withAppendedPath(
                            ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);

                    cr.delete(uri, null, null);
                    pDialog.incrementProgressBy(1);
                }

                cur.close();

            } catch (Exception e) {

            }

            Log.i("output", "delete all end");
            return 0;
        }

        /**
         * The dialog is dismissed before the import is launched with the file name given to the
         * constructor.
         */
        protected void onDeleteFinished(Integer i){
                pDialog.dismiss();
                restoreContacts(this.filename);
        }
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    /**
     * Layout id the host asks for to build this fragment's control bar, with controlTitle giving
     * its title.
     */
    @Override
    public int controlLayout() {
        return R.layout.contacts_restore_nav;
    }

    @Override
    public int controlTitle() {
        return R.string.contactFilesPage;
    }
}
