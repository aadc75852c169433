package com.app.interfaces;

import com.app.items.ItemTransaction;

import java.util.ArrayList;

/**
 * Transaction history callback: onEnd delivers separate lists of spin, admin, referral, sign-up,
 * deposit and win wallet transactions.
 */
public interface TransactionListener {

    void onStart();
    void onEnd(String success, String registerSuccess, String message, ArrayList<ItemTransaction> spinTransactions ,
               ArrayList<ItemTransaction> adminTransactions , ArrayList<ItemTransaction> referralTransactions ,
               ArrayList<ItemTransaction> signUpTransactions , ArrayList<ItemTransaction> depositTransactions ,
               ArrayList<ItemTransaction> winWalletTransactions);
}
