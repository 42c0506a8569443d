package mobi.vallefen.sail;

import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.gt;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.match;
import static com.mapbox.mapboxsdk.style.expressions.Expression.stop;
import static com.mapbox.mapboxsdk.style.expressions.Expression.switchCase;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.animation.LinearInterpolator;
import androidx.fragment.app.Fragment;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.Timer;
import java.util.TimerTask;
import mobi.vallefen.R;
import mobi.vallefen.helpers.UserDrivenAsyncData;
import mobi.vallefen.models.objects.Sailing;

public class MapFragment extends Fragment {
    public static SharedPreferences sharedPreferences;
    public MapboxMap mapboxMap;
    public AnimatorSet premiumPoiAnimatorSet;
    public AnimatorSet premiumPoiClusterAnimatorSet;


        // Three staggered pulses (radius grows, opacity fades) followed by a shrink of all three rings.
        public void startPoiPremiumAnimation() {
                // All three ring layers must exist before any animator is built. Otherwise part of
                // the pulse would play while the missing rings stay still.
                if (mapboxMap == null || mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("poiPremium1") == null || mapboxMap.getStyle().getLayer("poiPremium2") == null || mapboxMap.getStyle().getLayer("poiPremium3") == null) {
                    return;
                }
                // The radius grows linearly from 0 to 35 over 500 ms. At 250 ms it is 17.5.
                ValueAnimator pulseRadius1 = new ValueAnimator();
                pulseRadius1.setFloatValues(0, 35);
                pulseRadius1.setDuration(500);
                pulseRadius1.setInterpolator(new LinearInterpolator());
                pulseRadius1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // The style or layer can disappear between frames, so every frame checks
                        // again instead of relying on the check at the top of the method.
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("poiPremium1") == null) {
                            return;
                        }
                        // Features whose "premium" property equals 1 get the animated radius.
                        // Every other feature falls back to the default radius of 0, so only
                        // premium points pulse.
                        mapboxMap.getStyle().getLayer("poiPremium1").setProperties(
                                circleRadius(
                                        match(get("premium"), literal(0.0f),
                                                stop(1, (float) valueAnimator.getAnimatedValue())
                                        )
                                )
                        );
                    }
                });
                // Opacity fades from 0.8 to 0 while the radius grows, so a ring is invisible by
                // the time it reaches 35. At 250 ms it is 0.4.
                ValueAnimator pulseOpacity1 = new ValueAnimator();
                pulseOpacity1.setFloatValues(0.8f, 0);
                pulseOpacity1.setDuration(500);
                pulseOpacity1.setInterpolator(new LinearInterpolator());
                pulseOpacity1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("poiPremium1") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("poiPremium1").setProperties(
                                circleOpacity((float) valueAnimator.getAnimatedValue())
                        );
                    }
                });
                ValueAnimator pulseRadius2 = new ValueAnimator();
                pulseRadius2.setFloatValues(0, 35);
                pulseRadius2.setDuration(500);
                // The 400 ms delay overlaps this ring with the last 100 ms of ring 1 and gives the
                // staggered pulse.
                pulseRadius2.setStartDelay(400);
                pulseRadius2.setInterpolator(new LinearInterpolator());
                pulseRadius2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("poiPremium2") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("poiPremium2").setProperties(
                                circleRadius(
                                        match(get("premium"), literal(0.0f),
                                                stop(1, (float) valueAnimator.getAnimatedValue())
                                        )
                                )
                        );
                    }
                });
                ValueAnimator pulseOpacity2 = new ValueAnimator();
                pulseOpacity2.setFloatValues(0.8f, 0);
                pulseOpacity2.setDuration(500);
                pulseOpacity2.setStartDelay(400);
                pulseOpacity2.setInterpolator(new LinearInterpolator());
                pulseOpacity2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("poiPremium2") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("poiPremium2").setProperties(
                                circleOpacity((float) valueAnimator.getAnimatedValue())
                        );
                    }
                });
                ValueAnimator pulseRadius3 = new ValueAnimator();
                pulseRadius3.setFloatValues(0, 35);
                pulseRadius3.setDuration(500);
                // The 800 ms delay starts this ring 400 ms after ring 2. Ring 3 ends at 1300 ms,
                // which sets the length of pulseSet.
                pulseRadius3.setStartDelay(800);
                pulseRadius3.setInterpolator(new LinearInterpolator());
                pulseRadius3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("poiPremium3") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("poiPremium3").setProperties(
                                circleRadius(
                                        match(get("premium"), literal(0.0f),
                                                stop(1, (float) valueAnimator.getAnimatedValue())
                                        )
                                )
                        );
                    }
                });
                ValueAnimator pulseOpacity3 = new ValueAnimator();
                pulseOpacity3.setFloatValues(0.8f, 0);
                pulseOpacity3.setDuration(500);
                pulseOpacity3.setStartDelay(800);
                pulseOpacity3.setInterpolator(new LinearInterpolator());
                pulseOpacity3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("poiPremium3") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("poiPremium3").setProperties(
                                circleOpacity((float) valueAnimator.getAnimatedValue())
                        );
                    }
                });
                // playTogether starts all six animators at once. Their start delays alone produce
                // the stagger, so changing a delay changes the whole timeline.
                AnimatorSet pulseSet = new AnimatorSet();
                pulseSet.playTogether(pulseRadius1, pulseOpacity1, pulseRadius2, pulseOpacity2, pulseRadius3, pulseOpacity3);
                // The shrink runs from 35 down to 0, the radius every ring reaches at the end of
                // its pulse. Each ring's opacity is still 0 from its fade, so this resets the
                // radius without a visible change.
                ValueAnimator pulseDisappear = new ValueAnimator();
                pulseDisappear.setFloatValues(35, 0);
                pulseDisappear.setDuration(1000);
                pulseDisappear.setInterpolator(new LinearInterpolator());
                pulseDisappear.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // Each layer is checked on its own here, so a missing ring does not stop
                        // the others from shrinking.
                        if (mapboxMap.getStyle() == null) {
                            return;
                        }
                        if (mapboxMap.getStyle().getLayer("poiPremium1") != null) {
                            mapboxMap.getStyle().getLayer("poiPremium1").setProperties(
                                    circleRadius(
                                            match(get("premium"), literal(0.0f),
                                                    stop(1, (float) valueAnimator.getAnimatedValue())
                                            )
                                    )
                            );
                        }
                        if (mapboxMap.getStyle().getLayer("poiPremium2") != null) {
                            mapboxMap.getStyle().getLayer("poiPremium2").setProperties(
                                    circleRadius(
                                            match(get("premium"), literal(0.0f),
                                                    stop(1, (float) valueAnimator.getAnimatedValue())
                                            )
                                    )
                            );
                        }
                        if (mapboxMap.getStyle().getLayer("poiPremium3") != null) {
                            mapboxMap.getStyle().getLayer("poiPremium3").setProperties(
                                    circleRadius(
                                            match(get("premium"), literal(0.0f),
                                                    stop(1, (float) valueAnimator.getAnimatedValue())
                                            )
                                    )
                            );
                        }
                    }
                });
                // The field is reassigned on every call and holds only the latest set, so code
                // outside this method can reach just the most recent run.
                premiumPoiAnimatorSet = new AnimatorSet();
                // The shrink starts only after the longest pulse (ring 3) has finished, so it
                // never cuts a ring off partway.
                premiumPoiAnimatorSet.playSequentially(pulseSet, pulseDisappear);
                premiumPoiAnimatorSet.start();
            }

            /**
             * Same three-ring, 2300 ms sequence as startPoiPremiumAnimation, applied to the
             * clustered premium layers.
             */
            public void startPoiPremiumClusterAnimation() {
                // All three cluster ring layers must exist, for the same reason as in the
                // unclustered version.
                if (mapboxMap == null || mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium1") == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium2") == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium3") == null) {
                    return;
                }
                ValueAnimator pulseRadius1 = new ValueAnimator();
                pulseRadius1.setFloatValues(0, 35);
                pulseRadius1.setDuration(500);
                pulseRadius1.setInterpolator(new LinearInterpolator());
                pulseRadius1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium1") == null) {
                            return;
                        }
                        // A cluster pulses when its "premium" value is greater than 0, so one
                        // premium point inside it is enough. Other clusters get radius 0. This
                        // differs from the unclustered match, which requires exactly 1.
                        mapboxMap.getStyle().getLayer("clusteredPoiPremium1").setProperties(
                                circleRadius(
                                        switchCase(
                                                gt(
                                                        get("premium"),
                                                        literal(0)
                                                ),
                                                literal((float) valueAnimator.getAnimatedValue()),
                                                literal(0)
                                        )
                                )
                        );
                    }
                });
                ValueAnimator pulseOpacity1 = new ValueAnimator();
                pulseOpacity1.setFloatValues(0.8f, 0);
                pulseOpacity1.setDuration(500);
                pulseOpacity1.setInterpolator(new LinearInterpolator());
                pulseOpacity1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium1") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("clusteredPoiPremium1").setProperties(
                                circleOpacity((float) valueAnimator.getAnimatedValue())
                        );
                    }
                });
                ValueAnimator pulseRadius2 = new ValueAnimator();
                pulseRadius2.setFloatValues(0, 35);
                pulseRadius2.setDuration(500);
                pulseRadius2.setStartDelay(400);
                pulseRadius2.setInterpolator(new LinearInterpolator());
                pulseRadius2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium2") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("clusteredPoiPremium2").setProperties(
                                circleRadius(
                                        switchCase(
                                                gt(
                                                        get("premium"),
                                                        literal(0)
                                                ),
                                                literal((float) valueAnimator.getAnimatedValue()),
                                                literal(0)
                                        )
                                )
                        );
                    }
                });
                ValueAnimator pulseOpacity2 = new ValueAnimator();
                pulseOpacity2.setFloatValues(0.8f, 0);
                pulseOpacity2.setDuration(500);
                pulseOpacity2.setStartDelay(400);
                pulseOpacity2.setInterpolator(new LinearInterpolator());
                pulseOpacity2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium2") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("clusteredPoiPremium2").setProperties(
                                circleOpacity((float) valueAnimator.getAnimatedValue())
                        );
                    }
                });
                ValueAnimator pulseRadius3 = new ValueAnimator();
                pulseRadius3.setFloatValues(0, 35);
                pulseRadius3.setDuration(500);
                pulseRadius3.setStartDelay(800);
                pulseRadius3.setInterpolator(new LinearInterpolator());
                pulseRadius3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium3") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("clusteredPoiPremium3").setProperties(
                                circleRadius(
                                        switchCase(
                                                gt(
                                                        get("premium"),
                                                        literal(0)
                                                ),
                                                literal((float) valueAnimator.getAnimatedValue()),
                                                literal(0)
                                        )
                                )
                        );
                    }
                });
                ValueAnimator pulseOpacity3 = new ValueAnimator();
                pulseOpacity3.setFloatValues(0.8f, 0);
                pulseOpacity3.setDuration(500);
                pulseOpacity3.setStartDelay(800);
                pulseOpacity3.setInterpolator(new LinearInterpolator());
                pulseOpacity3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium3") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("clusteredPoiPremium3").setProperties(
                                circleOpacity((float) valueAnimator.getAnimatedValue())
                        );
                    }
                });
                // As in the unclustered version, the start delays of 0, 400 and 800 ms alone
                // create the stagger within this playTogether.
                AnimatorSet pulseSet = new AnimatorSet();
                pulseSet.playTogether(pulseRadius1, pulseOpacity1, pulseRadius2, pulseOpacity2, pulseRadius3, pulseOpacity3);
                ValueAnimator pulseDisappear = new ValueAnimator();
                pulseDisappear.setFloatValues(35, 0);
                pulseDisappear.setDuration(1000);
                pulseDisappear.setInterpolator(new LinearInterpolator());
                pulseDisappear.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null) {
                            return;
                        }
                        // Each cluster layer is checked separately so the remaining rings still
                        // shrink if one has been removed.
                        if (mapboxMap.getStyle().getLayer("clusteredPoiPremium1") != null) {
                            mapboxMap.getStyle().getLayer("clusteredPoiPremium1").setProperties(
                                    circleRadius(
                                            switchCase(
                                                    gt(
                                                            get("premium"),
                                                            literal(0)
                                                    ),
                                                    literal((float) valueAnimator.getAnimatedValue()),
                                                    literal(0)
                                            )
                                    )
                            );
                        }
                        if (mapboxMap.getStyle().getLayer("clusteredPoiPremium2") != null) {
                            mapboxMap.getStyle().getLayer("clusteredPoiPremium2").setProperties(
                                    circleRadius(
                                            switchCase(
                                                    gt(
                                                            get("premium"),
                                                            literal(0)
                                                    ),
                                                    literal((float) valueAnimator.getAnimatedValue()),
                                                    literal(0)
                                            )
                                    )
                            );
                        }
                        if (mapboxMap.getStyle().getLayer("clusteredPoiPremium3") != null) {
                            mapboxMap.getStyle().getLayer("clusteredPoiPremium3").setProperties(
                                    circleRadius(
                                            switchCase(
                                                    gt(
                                                            get("premium"),
                                                            literal(0)
                                                    ),
                                                    literal((float) valueAnimator.getAnimatedValue()),
                                                    literal(0)
                                            )
                                    )
                            );
                        }
                    }
                });
                // Only the latest cluster set is kept in this field.
                premiumPoiClusterAnimatorSet = new AnimatorSet();
                premiumPoiClusterAnimatorSet.playSequentially(pulseSet, pulseDisappear);
                premiumPoiClusterAnimatorSet.start();
            }



        public void loadUsersToMap() {
            // Style not ready yet: retry shortly on the UI thread
            if (mapboxMap != null && mapboxMap.getStyle() == null) {
                // TimerTask runs on a background thread, so the retry is posted back to the UI
                // thread before the map is touched. Each retry creates a new Timer. Retries
                // continue every 500 ms while the style is null.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // With no attached activity the retry chain ends here, and nothing loads
                        // until this method is called again.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> loadUsersToMap());
                        }
                    }
                }, 500);
                return;
            }
            // An empty user list clears the "users" layer instead of drawing an empty one.
            if (Sailing.getInstance().users.size() > 0) {
                // The layer defaults to visible when no activity is available to read preferences
                // from.
                boolean showLayer = true;
                if (getActivity() != null) {
                    // This overwrites the static sharedPreferences field, which every instance of
                    // this fragment shares.
                    sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
                    showLayer = sharedPreferences.getBoolean("showUsersLayer", true);
                }
                // UsersAsync is started even when the layer is hidden. The showLayer flag is
                // passed along so it can respect the setting.
                new UsersAsync(mapboxMap, showLayer).execute(Sailing.getInstance().users);
                // When the layer is hidden, "users" is cleared right after the async task is
                // launched.
                if (!showLayer) {
                    clearMap("users");
                }
            } else {
                clearMap("users");
            }
        }



        public void loadUserDrivenDataToMap() {
            // Same style-not-ready retry as loadUsersToMap, but with a 1000 ms delay.
            if (mapboxMap != null && mapboxMap.getStyle() == null) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> loadUserDrivenDataToMap());
                        }
                    }
                }, 1000);
                return;
            }
            // One non-empty list, notes or reports, is enough to render, and both lists go to the
            // task together.
            if (Sailing.getInstance().userNotes.size() > 0 || Sailing.getInstance().userReports.size() > 0) {
                boolean showLayer = true;
                if (getActivity() != null) {
                    sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
                    showLayer = sharedPreferences.getBoolean("showUserDrivenDataLayer", true);
                }
                UserDrivenAsyncData data = new UserDrivenAsyncData();
                // These assignments share the singleton's lists rather than copying them, so the
                // task sees any later changes made to them.
                data.userNotes = Sailing.getInstance().userNotes;
                data.userReports = Sailing.getInstance().userReports;

                // The task runs even when the layer is hidden. "userDrivenData" is cleared just
                // after it starts when showLayer is false.
                new UserDrivenDataAsync(mapboxMap, showLayer).execute(data);

                if (!showLayer) {
                    clearMap("userDrivenData");
                }
            } else {
                // With no notes and no reports, the layer is cleared.
                clearMap("userDrivenData");
            }
        }



            public void loadUserDangerAreaDataToMap() {
            // Same style-not-ready retry at 1000 ms, ending when no activity is attached.
            if (mapboxMap != null && mapboxMap.getStyle() == null) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> loadUserDangerAreaDataToMap());
                        }
                    }
                }, 1000);
                return;
            }
            // Only danger areas decide whether to render. Notes and reports are ignored here.
            if (Sailing.getInstance().userDangerAreas.size() > 0) {
                boolean showLayer = true;
                if (getActivity() != null) {
                    sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
                    // The preference key "showUsersDangerAreasLayer" is separate from the one for
                    // notes and reports, so the two layers toggle independently.
                    showLayer = sharedPreferences.getBoolean("showUsersDangerAreasLayer", true);
                }
                UserDrivenAsyncData data = new UserDrivenAsyncData();
                // Only userDangerAreas is filled in, and the other fields of data are left as they
                // are.
                data.userDangerAreas = Sailing.getInstance().userDangerAreas;

                new UserDangerAreaDataAsync(mapboxMap, showLayer).execute(data);

                if (!showLayer) {
                    // Danger areas are cleared under the "userDrivenDataAreas" name. This name
                    // differs from "userDrivenData", so hiding one layer leaves the other alone.
                    clearMap("userDrivenDataAreas");
                }
            } else {
                clearMap("userDrivenDataAreas");
            }
        }


}
