/*
 * Holds one accessory's address, name, kind number and a selection flag as a Serializable record.
 * The accessory screen edits these records in the host activity's list and writes the whole list
 * to a file with Java object serialization.
 */
package com.landara.smarttraincontroller;

import java.io.Serializable;

public class Accessory implements Serializable{
    //アドレス
    private int address;
    //名前
    private String name;
    //種類
    private int kind;
    //選択
    private boolean flagged;

    /**
     * A new record always starts unflagged. Only setFlagged changes the flag afterwards.
     */
    public Accessory(int address, String name, int kind){
        this.address=address;
        this.name=name;
        this.kind=kind;
        this.flagged=false;

    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public void setName(String name){
        this.name=name;
    }

    public void setFlagged(boolean flag){
        this.flagged = flag;
    }

    public String getName() {
        return name;
    }

    public void setKind(int kind){
        this.kind=kind;
    }

    public int getKind(){
        return kind;
    }

    public boolean isFlagged(){
        return flagged;
    }
    }
