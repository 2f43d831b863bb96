/*
 * Runs the main screen: a four-tab pager of request lists, a side drawer with navigation entries,
 * a floating button that starts a new request, and a profile box that logs out. On creation it
 * finds the user through the first account of the app's type, either from the local user table or
 * from the account's own user data, and keeps the ids that later intents carry. Filters chosen in
 * the search popup are merged into each tab fragment's arguments, and updateList re-pushes them
 * and resets the pager adapter. A request saved through irSolicitud comes back in
 * onActivityResult, which refreshes the lists and requests a sync.
 */
package com.zaltara.consumanrequest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zaltara.data_access.ConfiguracionSistemaDBAdapater;
import com.zaltara.data_access.DBAdapter;
import com.zaltara.data_access.UserDBAdapter;
import com.zaltara.entities.Usuario;
import com.zaltara.setup.SetupRegisterActivity;
import com.zaltara.setup.SetupRegisterDataActivity;
import com.zaltara.utils.NavItem;
import com.zaltara.utils.PopupBuscarSolicitud;
import com.zaltara.utils.SlidingTabLayout;
import com.zaltara.utils.NotificationHelper;
import com.zaltara.utils.UbicacionesSolicitud;
import com.scalified.fab.ActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DashboardActivity extends AppCompatActivity {

	/**
	 * Request code passed by irSolicitud to startActivityForResult; onActivityResult ignores
	 * results with any other code.
	 */
	public static final int CODE = 0;
	/**
	 * Extra key the request form fills with the text shown as a toast when it returns RESULT_OK.
	 */
	public static final String MENSAJE = "result";

    /**
     * Page count returned by getCount; with an offscreen limit of numTab-1, here 3, every page
     * stays alive whichever one is shown.
     */
    private static final int numTab = 4;

	/**
	 * Set by the first back press; once true it stays true, so every later press finishes the
	 * activity.
	 */
	private boolean salir = false;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    ListView mDrawerList;
    RelativeLayout mDrawerPane;

    private RelativeLayout mProfileBox;

	private ActionButton actionButton;

	private SlidingTabLayout mSlidingTabLayout;

    private Usuario user;

	private int idUsuario;
	private int idPersonal;
	private String clave;

	/**
	 * Current filter values, where -1 and the empty number mean no filter; they go into every
	 * tab's arguments and into the search popup.
	 */
	private int equipmentId = -1;
	private int levelOfUrgencyId = -1;
	private int stateId = -1;
    private String number = "";

    /**
     * Once stopNextPage sets this, nextPage no longer advances the pager.
     */
    private Boolean pageLoaded = false;

	/**
	 * Kept so the popup's dismiss handler and the clear action can toggle them;
	 * onCreateOptionsMenu carries clean_filter's visibility over when the menu is inflated again.
	 */
	private MenuItem clean_filter;
	private MenuItem filter;
	/**
	 * True when any filter value differs from its no-filter value.
	 */
	private boolean filter_applied;

	/**
	 * One TabSolicitudes per page, set on every onCreate (to the pages the fragment manager
	 * restored, if any) and handed out by SectionsPagerAdapter.getItem; updateList writes into
	 * their arguments directly, so each must already have a Bundle.
	 */
	private Fragment fSolicitud;
    private Fragment fSolicitud2;
    private Fragment fSolicitud3;
    private Fragment fSolicitud4;

	/**
	 * Drawer entries in display order; selectItemFromDrawer dispatches on each entry's icon id,
	 * not on its position.
	 */
	ArrayList<NavItem> mNavItems = new ArrayList<>();

    private ViewPager mViewPager;
    private ContentObserver mObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);

		AccountManager accountManager = AccountManager.get(this);
		Account account = accountManager.getAccountsByType("consumanrequest.com")[0];	//Obtenemos la cuenta de la aplicacion de consuman request
		boolean withLogin = Boolean.parseBoolean(accountManager.getUserData(account, "withLogin")); //Obtenemos una variable que nos indica si el usuario se registro por medio de la app o por medio del login directo

        // The fragments must exist before the adapter is set, since getItem returns these fields
        // instead of creating pages. After a recreation the pager reuses the restored pages
        // without calling getItem, so the fields take those.
        fSolicitud = tab(0);
        fSolicitud2 = tab(1);
        fSolicitud3 = tab(2);
        fSolicitud4 = tab(3);

        mViewPager = findViewById(R.id.viewpager);
        mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        mSlidingTabLayout = findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
		mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return Color.WHITE;
			}
		});

        mViewPager.setOffscreenPageLimit(numTab-1);
		mSlidingTabLayout.setViewPager(mViewPager);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setElevation(0);

		try {

			// Get person information
			TextView txv_nombre = findViewById(R.id.userName);
			// Login users come from the local user table and carry a personal id; account-only
			// users read names, document and userId from the account and get idPersonal -1. clave
			// joins type and number, so type "V" with "123" gives "V123".
			if (withLogin) {
                UserDBAdapter userAdapter = new UserDBAdapter(this);

                user = userAdapter.getUsuario();
				idUsuario = user.getId();
				idPersonal = user.getId_personal();
				clave = user.getTipoDocumento() + user.getDocumento();
				txv_nombre.setText(user.getNombres_personal() + ' ' +	user.getApellidos_personal());
			}
			else{
				String name = accountManager.getUserData(account, "names");
				String lastName = accountManager.getUserData(account, "lastName");
				String document = accountManager.getUserData(account, "document");
				String tipoDocumento = accountManager.getUserData(account, "documentType");
				txv_nombre.setText(name + " " + lastName);
				idUsuario = Integer.parseInt(accountManager.getUserData(account, "userId"));
				idPersonal = -1;
				clave = tipoDocumento + document;
			}

		} catch (Exception e) {
            // A failure here leaves idUsuario at 0 and the name label unchanged, and creation
            // still continues.
            Log.e("EU: ",String.valueOf(e.getMessage()));
		}

        // Enable action buttons

		actionButton = findViewById(R.id.new_solicitud);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                ConfiguracionSistemaDBAdapater configAdapter = new ConfiguracionSistemaDBAdapater(getBaseContext());

                // When system setting 77 is enabled a location dialog opens first; otherwise the
                // form opens directly for a new request. Any exception is swallowed, so the tap
                // then does nothing.
                try {
                    //Mostrar UbicacionSolicitud
                    if(configAdapter.getSystemConfigurationById(77).getEnabled()) {
                        UbicacionesSolicitud ubicacionesSolicitud = new UbicacionesSolicitud(DashboardActivity.this);
                        ubicacionesSolicitud.show();
                    }
                    else {
                        irSolicitud(true, false, "");
                    }

                } catch (Exception e){
                }

			}
		});
		actionButton.setVisibility(View.VISIBLE);

		NotificationHelper.cancelNotification(getApplicationContext(), 101);

		//Navigation drawer

        mNavItems.add(new NavItem("Sincronizar", "Sincronizar con consuman", R.drawable.ic_action_refresh2));          // Sync
		mNavItems.add(new NavItem("Leyendas", "Informaci\u00f3n sobre los iconos", R.drawable.ic_action_home));          // Legends
		mNavItems.add(new NavItem("Preferencias", "Cambie sus preferencias", R.drawable.ic_action_settings));                   // Settings
		mNavItems.add(new NavItem("Acerca de", "Conozca acerca de nosotros", R.drawable.ic_action_about));            // About

		mDrawerLayout = findViewById(R.id.drawerLayout);
		mDrawerPane = findViewById(R.id.drawerPane);
		mDrawerList = findViewById(R.id.navList);
		DrawerListAdapter adapter = new DrawerListAdapter(this, mNavItems);
		mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectItemFromDrawer(position);
            }
        });

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(
				this,                  /* host Activity */
				mDrawerLayout,         /* DrawerLayout object */
                R.string.aceptar,
				R.string.cancelar
		) {
			// Invalidating rebuilds the options menu, so onCreateOptionsMenu runs again and
			// restores clean_filter's visibility.
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

        mProfileBox =  findViewById(R.id.profileBox);
        mProfileBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Not cancelable, so the dialog closes only through Yes or No; No simply dismisses
                // it.
                AlertDialog.Builder dialog = new AlertDialog.Builder(DashboardActivity.this);
                dialog.setCancelable(false);
                dialog.setMessage(getResources().getString(R.string.desea_desloguearse));
                dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        AccountManager accountManager = AccountManager.get(DashboardActivity.this);
                        Account account = accountManager.getAccountsByType("consumanrequest.com")[0];
                        // The account is removed before anything else, so later calls that read
                        // the first account of this type would find none.
                        accountManager.removeAccount(account, null, null);

                        DBAdapter db = new DBAdapter(DashboardActivity.this);

                        try {

                            ConfiguracionSistemaDBAdapater configAdapter = new ConfiguracionSistemaDBAdapater(getBaseContext());

                            //Mostrar pantalla por configuraciones SetupRegisterActivity
                            if(configAdapter.getSystemConfigurationById(76).getEnabled()) {
                                // Setting 76 picks which setup screen follows logout; both receive
                                // SplashLoaded set to true.
                                Intent intent = new Intent(DashboardActivity.this, SetupRegisterActivity.class);
                                intent.putExtra("SplashLoaded", true);
                                startActivity(intent);
                            }
                            else {
                                Intent intent = new Intent(DashboardActivity.this, SetupRegisterDataActivity.class);
                                intent.putExtra("SplashLoaded", true);
                                startActivity(intent);
                            }

                            // Tables are wiped after the next screen is started but before this
                            // one finishes; an exception in this block skips finish, leaving the
                            // dashboard open.
                            db.open();
                            db.cleanTables();
                            db.close();

                            finish();
                            dialogInterface.dismiss();

                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                dialog.setNegativeButton(getResources().getString(R.string.no), null);

                // show() returns the dialog, whose built-in message view only exists after
                // showing, so it can now be centered.
                AlertDialog alert = dialog.show();
                TextView messageText = alert.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
                alert.show();
            }
        });

        // Shows the home button that mDrawerToggle handles first in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

	/**
	 * The page the fragment manager restored at that position, found by the tag the pager gave it,
	 * or a new one.
	 */
	private Fragment tab(int position) {
		Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
		return restored != null ? restored : new TabSolicitudes();
	}

	/**
	 * Returns the four shared fragments instead of new ones, each tagged with a type code by
	 * position and given the current filters.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Last fragment handed out per position, so getFragment finds a page without going through
         * the fragment manager.
         */
        private Map<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

            // Placeholder only; each position from 0 to 3 replaces it with its shared fragment.
            Fragment miFragment = new Fragment();

			Bundle bundle = new Bundle();

            switch (position) {
                case 0:
                    miFragment = fSolicitud;
                    bundle.putString("type", "PC");
                    break;
                case 1:
                    miFragment = fSolicitud2;
                    bundle.putString("type", "GT");
                    break;
                case 2:
                    miFragment = fSolicitud3;
                    bundle.putString("type", "FN");
                    break;
                case 3:
                    miFragment = fSolicitud4;
                    bundle.putString("type", "");
                    break;
            }

			bundle.putInt("equipmentId", equipmentId);
			bundle.putInt("levelOfUrgencyId", levelOfUrgencyId);
			bundle.putInt("stateId", stateId);
            bundle.putString("number", number);
            bundle.putBoolean("sync", false);

            // A fragment handed out again already has a Bundle, so the new values are merged into
            // it; setArguments is used only the first time.
            if (miFragment.getArguments() == null)
                miFragment.setArguments(bundle);
            else
                miFragment.getArguments().putAll(bundle);

            mPageReferenceMap.put(position, miFragment);

			return miFragment;
		}

		@Override
		public int getCount() {
			return numTab;
		}

		@Override
		public CharSequence getPageTitle(int position) {

            // Titles follow the same order as the type codes in getItem.
            switch (position) {
                case 0:
                    return DashboardActivity.this.getResources().getString(R.string.pendiente_conformidad);
                case 1:
                    return DashboardActivity.this.getResources().getString(R.string.gestion);
                case 2:
                    return DashboardActivity.this.getResources().getString(R.string.finalizadas);
                case 3:
                    return DashboardActivity.this.getResources().getString(R.string.todos);
			}
			// Any position outside 0 to 3 gets an empty title.
			return "";
		}

        public Fragment getFragment(int key) {
            return mPageReferenceMap.get(key);
        }

	}

	/**
	 * Opens the request form for a result under CODE. A new request carries only idUsuario; an
	 * existing one also gets ID_SOLICITUD and isEdit as 1 when editable, else 0.
	 */
	public void irSolicitud(Boolean nuevo, Boolean editable, String idSolicitud) {
       	Intent intent = new Intent(this, SolicitudReparacionActivity.class);
        if(!nuevo){
        	intent.putExtra("ID_SOLICITUD", idSolicitud);
        	if(editable) {
        		intent.putExtra("isEdit", 1);
        	} else {
        		intent.putExtra("isEdit", 0);
        	}
        }
		intent.putExtra("idUsuario", idUsuario);
        startActivityForResult(intent, CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// On OK the returned message is shown, lists refresh and a sync is requested; on cancel a
		// toast shows only if the form set modificable. Both branches read data, so the form has
		// to return a result Intent.
		if (requestCode == CODE) {
			if (resultCode == RESULT_OK){
				Toast.makeText(DashboardActivity.this, data.getStringExtra(MENSAJE), Toast.LENGTH_SHORT).show();
				updateList();
				sincronizar();
			}
			else if(resultCode == RESULT_CANCELED){
				if(data.getBooleanExtra("modificable",false))
					Toast.makeText(DashboardActivity.this, getString(R.string.descartar_cambios), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Asks the platform sync framework to run the provider's sync adapter for the app account now;
	 * the manual and expedited flags put it ahead of the normal schedule. A SecurityException is
	 * ignored.
	 */
	public void sincronizar() {
		try {
			AccountManager accountManager = AccountManager.get(getApplicationContext());
            Account account = accountManager.getAccountsByType("consumanrequest.com")[0];

			Bundle config = new Bundle();
           	config.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			config.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, "com.zaltara.synchronizationrequest.workrequest.provider", config);
		}
		catch(SecurityException e)
		{
		}
	}

    /**
     * Advances to the next tab until stopNextPage is called; from page 1 it moves to 2, and from
     * the last page the request for 4 is clamped by ViewPager to the last page.
     */
    public void nextPage(){

        if (!pageLoaded){

            int curretPage = mViewPager.getCurrentItem();

            if (curretPage < numTab) {
                mViewPager.setCurrentItem(++curretPage);
            }
        }
    }

    public void stopNextPage() {
        this.pageLoaded = true;
    }

    /**
     * Merges the current filters with sync true into every tab's arguments, then sets a fresh
     * adapter and re-binds the tab strip to it.
     */
    public void updateList() {

        // Read before the adapter swap, which puts the pager back on page 0, so the user's tab can
        // be restored afterwards.
        int curretPage = mViewPager.getCurrentItem();
		Bundle bundle = new Bundle();

		bundle.putInt("equipmentId", equipmentId);
		bundle.putInt("levelOfUrgencyId", levelOfUrgencyId);
		bundle.putInt("stateId", stateId);
		bundle.putString("number", number);
        bundle.putBoolean("sync", true);

		fSolicitud.getArguments().putAll(bundle);
        fSolicitud2.getArguments().putAll(bundle);
        fSolicitud3.getArguments().putAll(bundle);
        fSolicitud4.getArguments().putAll(bundle);

        mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        mViewPager.setCurrentItem(curretPage);

        mSlidingTabLayout.setViewPager(mViewPager);

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_dashboard, menu);

		// On first inflation the clear item starts hidden; later inflations return new MenuItem
		// objects, so the old visibility is read first and copied over.
		if (clean_filter == null) {
			clean_filter = menu.findItem(R.id.dashboard_clean_filter);
			clean_filter.setVisible(false);
		}
		else {
			boolean visible = clean_filter.isVisible();
			clean_filter = menu.findItem(R.id.dashboard_clean_filter);
			clean_filter.setVisible(visible);
		}

		filter = menu.findItem(R.id.dashboard_filter);

		return super.onCreateOptionsMenu(menu);
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every branch passes idUsuario, and sync also clears the stack above an existing
     * SyncProgressActivity. Afterwards the entry is checked, its title becomes the screen title
     * and the drawer closes.
     */
    private void selectItemFromDrawer(int position) {

        switch (mNavItems.get(position).getIcon()) {
			case R.drawable.ic_action_about: // About
                Intent intentAbout = new Intent(this, AboutActivity.class);
				intentAbout.putExtra("idUsuario", idUsuario);
				startActivity(intentAbout);
				break;
			case R.drawable.ic_action_settings: // Settings
				Intent intentSettings = new Intent(this, AjustesActivity.class);
				intentSettings.putExtra("idUsuario", idUsuario);
				startActivity(intentSettings);
				break;
			case R.drawable.ic_action_home: //Legends
				Intent intentHome = new Intent(this, LegendActivity.class);
				intentHome.putExtra("idUsuario", idUsuario);
				startActivity(intentHome);
				break;
			case R.drawable.ic_action_refresh2: //Synchronize
				Intent intentSync = new Intent(this, SyncProgressActivity.class);
                intentSync.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentSync.putExtra("idUsuario", idUsuario);
				startActivity(intentSync);
				break;
        }

		mDrawerList.setItemChecked(position, true);
		setTitle(mNavItems.get(position).getTitle());
        mDrawerLayout.closeDrawer(mDrawerPane);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Activate the navigation drawer toggle
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {

            case R.id.dashboard_filter:

				// The popup opens with the current filters; on any dismissal all four values are
				// read back, filter_applied is recomputed and lists reload. With only a state
				// chosen, say stateId 3, others -1 and number empty, filter_applied is true and
				// the clear item appears.
				final PopupBuscarSolicitud searchDialog = new PopupBuscarSolicitud(this,
						levelOfUrgencyId,
						equipmentId,
						stateId);
				searchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {

						levelOfUrgencyId = searchDialog.getLevelOfUrgency();
						equipmentId = searchDialog.getEquipment();
						stateId = searchDialog.getState();

                        number = searchDialog.getNumber();

						filter_applied = (levelOfUrgencyId != -1) ||
                                (equipmentId != -1) ||
                                (stateId != -1) ||
                                !"".equals(number);

						clean_filter.setVisible(filter_applied);
						filter.setVisible(true);

						updateList();
					}
				});

				searchDialog.setEquipment(equipmentId);
				searchDialog.setState(stateId);
				searchDialog.setLevelofUrgency(levelOfUrgencyId);
				searchDialog.show();
				break;

            // Puts every filter back to its no-filter value and reloads all tabs.
            case R.id.dashboard_clean_filter:
				clean_filter.setVisible(false);
				levelOfUrgencyId = -1;
				equipmentId = -1;
				stateId = -1;
                number = "";
				updateList();
				break;
		}
		// Both filter cases still fall through to the superclass after acting.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Renders NavItems into drawer_item rows, reusing convertView when given; getItemId is always
	 * 0.
	 */
	class DrawerListAdapter extends BaseAdapter {

		Context mContext;
		ArrayList<NavItem> mNavItems;

		public DrawerListAdapter(Context context, ArrayList<NavItem> navItems) {
			mContext = context;
			mNavItems = navItems;
		}

		@Override
		public int getCount() {
			return mNavItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mNavItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so layout params on the XML root are not applied.
				convertView = inflater.inflate(R.layout.drawer_item, null);
			}
			TextView titleView = convertView.findViewById(R.id.title);
			TextView subtitleView = convertView.findViewById(R.id.subTitle);
			ImageView iconView = convertView.findViewById(R.id.icon);
			titleView.setText(mNavItems.get(position).getTitle());
			subtitleView.setText(mNavItems.get(position).getSubtitle());
			iconView.setImageResource(mNavItems.get(position).getIcon());

			return convertView;
		}
	}

	/**
	 * Builds each cell as a vertical LinearLayout with an image over a centered label; one
	 * drawable and one label are registered.
	 */
	public class ImageAdapter extends BaseAdapter {

		private ArrayList<Integer> mThumbIds = new ArrayList<>();
		private ArrayList<String> mThumbDesc = new ArrayList<>();
		private Context mContext;

		public ImageAdapter(Context context) {
			mContext = context;
			mThumbIds.add(R.drawable.solicitud);
			mThumbDesc.add(getString(R.string.solicitudes));
		}

		@Override
		public int getCount() {
			return mThumbIds.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new layout is built on every call but replaced by convertView when one is
			// supplied, which must then have the same two children.
			LinearLayout layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);

			if (convertView == null) {
				// Build a cell with the image above its description
				ImageView imageView = new ImageView(mContext);
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// The square side is half the screen density in dpi using integer division, so 480
				// dpi gives 240 px and 213 dpi gives 106 px.
				imageView.setLayoutParams(new AbsListView.LayoutParams(Math.round(metrics.densityDpi / 2),
						Math.round(metrics.densityDpi / 2)));
				imageView.setAdjustViewBounds(false);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(10, 10, 10, 10);

				TextView textView = new TextView(mContext);
				textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				textView.setGravity(Gravity.CENTER);
				textView.setTextSize(16);

				layout.addView(imageView);
				layout.addView(textView);
			}
			else {
				layout = (LinearLayout) convertView;
			}

			((ImageView) layout.getChildAt(0)).setImageResource(mThumbIds.get(position));
			((TextView) layout.getChildAt(1)).setText(mThumbDesc.get(position));
			// The cell's view id is set to its drawable id.
			layout.setId(mThumbIds.get(position));

			return layout;
		}
	}

	@Override
	public void onBackPressed() {
		// The first press only shows a hint; the next one finishes the activity.
		if (!salir) {
			Toast.makeText(this, getString(R.string.pulse_salir), Toast.LENGTH_SHORT).show();
			this.salir = true;
		}
		else {
			this.finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
