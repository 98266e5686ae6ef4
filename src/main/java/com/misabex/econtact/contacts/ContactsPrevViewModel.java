package com.misabex.econtact.contacts;

import com.misabex.econtact.util.ContactsFileProcessor;

/**
 * Hands a chosen vcf file path to ContactsFileProcessor and starts processing it.
 */
public class ContactsPrevViewModel {


    /**
     * Processes the given vcf file.
     * @param selectedVcf: String path to the Vcf file to be processed.
     */
    public void proceedVCfFile(String selectedVcf){
        ContactsFileProcessor cfp=new ContactsFileProcessor(selectedVcf);
        cfp.proceedFile();
    }
}
