/*
 * Lets the user pick a province and an arts-or-science track, then saves the pair. onCreate builds
 * the views and calls request, whose callback fills addressEntity, ticks a radio button and hands
 * that same entity to a ProvinceAdapter on the grid. Grid taps and radio changes then write
 * straight into the shared entity. The Modify button's saveRequest sends the entity's current
 * defaults, stores them in preferences and closes the screen with an exit animation. The radio
 * listener and saveRequest do nothing until the first load has set addressEntity, and the grid has
 * no items before then.
 */
package com.ixleria.gaokao.home;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.ixleria.gaokao.BaseActivity;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.home.adapter.ProvinceAdapter;
import com.ixleria.gaokao.home.entity.ProvinceEntity;
import com.ixleria.gaokao.home.entity.SwitchAddressEntity;
import com.ixleria.gaokao.home.task.AddressAsyncTask;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.home.task.SaveCityandSubjectAsyncTask;
import com.ixleria.gaokao.user.entity.UserEntity;
import com.ixleria.gaokao.utils.PreferenceUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class SwitchAddressActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

	private ImageView iv_close;
	private Button btn_mod;
	private RadioGroup rg_art_science;
	/**
	 * Shared state set by the load callback: the adapter reads it, and the grid and radio
	 * listeners change its default city and track in place before saveRequest sends them.
	 */
	private SwitchAddressEntity addressEntity;
	private GridView address_gridview;
	private ProvinceAdapter adapter;
	/**
	 * Null when nobody is logged in; requests then go out with a null user id, and local
	 * preferences supply the saved choice.
	 */
	private UserEntity userEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switchaddress);
		userEntity = UserHelper.getInstance(this).getLoginedUser();

		// initUI must run before request, since the callback uses the radio group and grid that it
		// looks up.
		initUI();
		if (userEntity == null) {
			request(null);
		} else {
			request(userEntity.getUser_id());
		}
	}

	private void initUI() {
		iv_close = (ImageView) findViewById(R.id.login_close);
		rg_art_science = (RadioGroup) findViewById(R.id.rg_art_science);
		rg_art_science.setOnCheckedChangeListener(this);
		address_gridview = (GridView) findViewById(R.id.address_gridview);
		address_gridview.setOnItemClickListener(this);
		btn_mod = (Button) findViewById(R.id.btn_mod);
		btn_mod.setOnClickListener(this);
		iv_close.setOnClickListener(this);
	}

	/**
	 * Loads the selectable provinces and defaults. A failed load is ignored, which leaves the grid
	 * empty and addressEntity null, so Modify then does nothing.
	 */
	public void request(final String userId) {
		new AddressAsyncTask(this, userId, "1", new BaseAsyncTask.AsyncTaskCallBack() {

			@Override
			public void onAsyncTaskSucces(Object object) {
				addressEntity = (SwitchAddressEntity) object;
				// Without a logged-in user, fall back to the locally saved selection
				if (userEntity == null) {
					String as_id = PreferenceUtils.getAsId(SwitchAddressActivity.this);
					String city_id = PreferenceUtils.getCityId(SwitchAddressActivity.this);
					// Local values replace the server defaults only when both are stored, so city
					// and arts/science always come from the same source, as on the home screen.
					if (as_id != null && city_id != null) {
						addressEntity.setDefaultAS(as_id);
						addressEntity.setDefaultCity(city_id);
					}
				}
				// Checking a button can fire onCheckedChanged, which now sees addressEntity set
				// and writes the art or science id back as the default track; a default equal to
				// neither id therefore becomes the science id.
				if (addressEntity.getDefaultAS().equals(
						addressEntity.getArtId())) {
					rg_art_science.check(R.id.rb_art);
				} else {
					rg_art_science.check(R.id.rb_science);
				}
				// The adapter keeps this entity, so the changes made in onItemClick reach it
				// without building a new adapter.
				adapter = new ProvinceAdapter(addressEntity,
						SwitchAddressActivity.this);
				address_gridview.setAdapter(adapter);
			}

			@Override
			public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_close:
			finish();
			break;
		case R.id.btn_mod:
			if (userEntity != null) {
				saveRequest(userEntity.getUser_id());
			} else {
				saveRequest(null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the current defaults. On success it records an analytics event with the user id, city
	 * and track, caches both ids locally so a later visit without login can restore them, and
	 * closes. On failure the screen stays open and nothing is saved.
	 */
	public void saveRequest(final String userId) {
		if (addressEntity != null) {
			new SaveCityandSubjectAsyncTask(SwitchAddressActivity.this, userId,
					addressEntity.getDefaultAS(),
					addressEntity.getDefaultCity(), new BaseAsyncTask.AsyncTaskCallBack() {

						@Override
						public void onAsyncTaskSucces(Object object) {
							HashMap<String , String> map = new HashMap<String, String>() ;
							map.put("userID", userId) ;
							map.put("area", addressEntity.getDefaultCity()) ;
							map.put("science", addressEntity.getDefaultAS()) ;
							MobclickAgent.onEvent(SwitchAddressActivity.this,
									"gaokao_User_Info", map);
							PreferenceUtils.saveCityIdAndAsId(SwitchAddressActivity.this, addressEntity.getDefaultAS(), addressEntity.getDefaultCity());
							finish();
						}

						@Override
						public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {
						}
					});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ProvinceEntity provinceEntity = addressEntity.getProvinceList().get(
				position);
		// The province's numeric id is stored as text, the same string form the defaults use, and
		// the redraw lets the grid reflect the new choice.
		addressEntity.setDefaultCity(String.valueOf(provinceEntity.getId()));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition(0, R.anim.buttomout);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The group can change before the first load finishes, and until then there is no entity
		// to update.
		if(addressEntity == null) {
			return;
		}
		switch (checkedId) {
		case R.id.rb_science:
			addressEntity.setDefaultAS(addressEntity.getScienceId());
			break;
		case R.id.rb_art:
			addressEntity.setDefaultAS(addressEntity.getArtId());
			break;

		default:
			break;
		}
	}
}
