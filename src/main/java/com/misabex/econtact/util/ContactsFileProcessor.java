/*
 * Copies a chosen vCard file into the app's vcf_storage folder under a unique name, either right
 * away or lazily through an RxJava Observable.
 */
package com.misabex.econtact.util;

import java.io.File;

import rx.Observable;
import rx.Subscriber;

public class ContactsFileProcessor
{
    private String vcfPath;

    public ContactsFileProcessor(String vcfPath)
    {
        this.vcfPath = vcfPath;
    }

    public void proceedFile()
    {
        FileHelper.copyTmpVcfFile(new File(vcfPath));
    }

    public void parseVcfFile(File vcfFile)
    {

    }

    public Observable<File> writeTmpVcfFile(final String filePath)
    {
        return Observable.create(new Observable.OnSubscribe<File>()
        {
            @Override
            public void call(Subscriber<? super File> subscriber)
            {
                // Runs again on each subscription, on the subscribing thread unless a scheduler is
                // applied, and emits null when the copy fails.
                subscriber.onNext(FileHelper.copyTmpVcfFile(new File(filePath)));

                subscriber.onCompleted();
            }
        });
    }
}
