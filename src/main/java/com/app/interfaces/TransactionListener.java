package com.app.interfaces;

import com.app.items.ItemTransaction;

import java.util.ArrayList;

/**
 * Transaction history callback: onEnd delivers the full list plus separate lists for add-money,
 * withdraw, win, bonus and refer transactions.
 */
public interface TransactionListener {

    void onStart();
    void onEnd(String success, String registerSuccess, String message, ArrayList<ItemTransaction> transactions ,
               ArrayList<ItemTransaction> addMoneyTransactions , ArrayList<ItemTransaction> withdrawTransactions ,
               ArrayList<ItemTransaction> winTransactions , ArrayList<ItemTransaction> bonusTransactions ,
               ArrayList<ItemTransaction> referTransactions);
}
