/*
 * Holds a directory listing: the entry list, an item count and a status flag.
 */
package com.misabex.econtact.model;

import java.util.List;

public class GetDirOutput{
    public List<GetDirEntity> dir_list;
    public int num_of_items;
    public boolean status;
}
