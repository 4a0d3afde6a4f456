package com.quavefen.tunerlib.fragment;

/**
 * Must be implemented by activities that contain these fragments.
 */
public interface FragmentInteractionListener {

}
