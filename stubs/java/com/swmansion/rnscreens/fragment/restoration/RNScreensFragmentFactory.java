// Stand-in for react-native-screens' RNScreensFragmentFactory: the activity's fragment factory.
package com.swmansion.rnscreens.fragment.restoration;

import androidx.fragment.app.FragmentFactory;

public class RNScreensFragmentFactory extends FragmentFactory {}
