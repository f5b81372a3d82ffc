/*
 * Shows a dialog with a banner image, a title, a scrollable description and up to two buttons, all
 * configured from the fragment's argument Bundle. Builder collects the settings. Its build() calls
 * newInstance, which writes them into the Bundle through DialogArguments. onCreateDialog later
 * reads them back to fill the inflated layout. Button clicks and cancels go to the host activity
 * when it implements DialogResultListener, together with the dialog ID stored in the arguments, so
 * one activity can tell several dialogs apart.
 */
package app.bus.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.resources2.ColorResources
import app.resources2.LayoutIds
import app.resources2.ViewIds

class BannerDialog :
    DialogFragment() {
    /**
     * These five fields are set in onCreateDialog from the inflated layout, and reading any of
     * them earlier throws because they are lateinit.
     */
    private lateinit var titleTextView: TextView
    private lateinit var descriptionTextView: TextView
    private lateinit var positiveButton: Button
    private lateinit var negativeButton: Button
    private lateinit var bannerImageView: ImageView


    /**
     * The layout is inflated and filled from the arguments here, each time the fragment needs a
     * dialog, rather than in the Builder.
     */
    public override fun onCreateDialog(
         savedInstanceState: Bundle?
    ): Dialog {
        val inflater = LayoutInflater.from(activity)
        // The view is inflated with no parent, and MaterialAlertDialogBuilder.setView places it
        // inside the dialog further down.
        val view: View = inflater.inflate(LayoutIds.dialogBanner, null)
        // 获取所有组件
        this.bannerImageView = view.findViewById<ImageView>(ViewIds.bannerImage)!!
        // The !! makes a layout that lacks any of these IDs fail at once with a
        // NullPointerException.
        this.titleTextView = view.findViewById<TextView>(ViewIds.bannerTitle)!!
        this.descriptionTextView = view.findViewById<TextView>(ViewIds.bannerDescription)!!
        this.positiveButton = view.findViewById<Button>(ViewIds.bannerPositiveButton)!!
        this.negativeButton = view.findViewById<Button>(ViewIds.bannerNegativeButton)!!

        // 获取参数，设置界面
        val args = arguments
        if (null != args) {
            // When there are no arguments, this whole block is skipped and the views keep their
            // layout defaults.
            this.bannerImageView.setImageResource(DialogArguments.getBannerRes(args))

            // 标题背景
            val colorBackground =  if (-1 ==  DialogArguments.getBannerBackgroundColor(args))
                // -1 marks an unset colour (the Builder default), so
                // ColorResources.bannerBackground is resolved from the context instead; any other
                // value from setBannerBackgroundColor is used as given, and with no context
                // attached the -1 itself is applied.
                if (null != this.context)  ContextCompat.getColor(this.requireContext(),
                    ColorResources.bannerBackground
                ) else -1
            else DialogArguments.getBannerBackgroundColor(args)
            this.bannerImageView.setBackgroundColor(colorBackground)
            // 标题文字
            this.titleTextView.setText(DialogArguments.getTitleText(args))
            // 详细介绍
            this.descriptionTextView.setText(DialogArguments.getDescriptionText(args))
            // 正面按钮
            this.positiveButton.setText(DialogArguments.getPositiveText(args))
            // 反面按钮
            this.negativeButton.setText(DialogArguments. getNegativeText(args))
            // 反面文字为空时隐藏反面按钮
            negativeButton.setVisibility( if (DialogArguments.getNegativeText(args).isNotEmpty()) View.VISIBLE else View.GONE)
        }
        // Lets a description longer than the visible area be scrolled inside the TextView.
        this.descriptionTextView.setMovementMethod(ScrollingMovementMethod())




        // Both handlers report to the host and then dismiss; dismissing does not trigger onCancel,
        // so a button press reports one result.
        this.positiveButton.setOnClickListener(View.OnClickListener { view: View? -> handlePositiveClick(this, view) })
        this.negativeButton.setOnClickListener(View.OnClickListener { view: View? -> handleNegativeClick(this, view) })

        // requireArguments throws when no arguments were set, so the dialog has to come from
        // Builder.build; the same flag controls back-key cancel here and outside touch below.
        val builder = MaterialAlertDialogBuilder(requireActivity())
            .setView(view)
            .setCancelable(DialogArguments.getCancelable(requireArguments()))

        val dialog: Dialog = builder.create()
        dialog.setCanceledOnTouchOutside(DialogArguments.getCancelable(requireArguments()))


        return dialog
    }

    /**
     * A cancel, such as a back press or an outside touch when cancelable, is reported as a
     * negative result, so the listener cannot tell it apart from the negative button.
     */
    public override fun onCancel(`dialog`: DialogInterface) {
        super.onCancel(`dialog`)
        val activity = this.activity

        // The as? cast gives null when the fragment is detached or the activity does not implement
        // DialogResultListener, and then nothing is reported.
        val listener: DialogResultListener? = activity as? DialogResultListener
        if (null != listener) {
            listener.onNegativeClick(DialogArguments.getDialogID(requireArguments()))
        }
    }

    /**
     * bannerRes is the only required value; each setter returns this so calls can be chained
     * before build().
     */
    class Builder(private val bannerRes: Int) {
        private var bannerBackgroundColor: Int
        private var dialogId: Int
        private var titleText: String
        private var descriptionText: String
        private var positiveText: String
        private var negativeText: String
        private var cancelable: Boolean

        /**
         * An empty negative text hides the negative button, and -1 for the colour means the
         * resource colour is used.
         */
        init {
            this.dialogId = -1
            this.titleText = ""
            this.descriptionText = ""
            this.positiveText = ""
            this.negativeText = ""
            this.cancelable = false
            this.bannerBackgroundColor = -1
        }


        fun build(): BannerDialog {
            return newInstance(
                this.dialogId,
                this.bannerRes,
                this.positiveText,
                this.negativeText,
                this.titleText,
                this.descriptionText,
                this.cancelable,
                this.bannerBackgroundColor
            )
        }

        /**
         * 是否可以点击外部取消dialog
         */
        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        // 描述文字
        fun setDescriptionText(descriptionText: String): Builder {
            this.descriptionText = descriptionText
            return this
        }

        // 正面文字，比如“确定”
        fun setPositiveText(positiveText: String): Builder {
            this.positiveText = positiveText
            return this
        }

        // 反面文字，比如“取消”
        fun setNegativeText(negativeText: String): Builder {
            this.negativeText = negativeText
            return this
        }

        // 标题文字
        fun setTitleText(titleText: String): Builder {
            this.titleText = titleText
            return this
        }

        fun setBannerBackgroundColor(bannerBackgroundColor: Int): Builder {
            this.bannerBackgroundColor = bannerBackgroundColor
            return this
        }

        // 对话框ID，回调时用于区分对话框
        fun setDialogId(dialogId: Int): Builder {
            this.dialogId = dialogId
            return this
        }
    }

    companion object {

        /**
         * Every Builder value goes into a fresh Bundle attached as the fragment's arguments; the
         * keys and encoding belong to DialogArguments, which onCreateDialog and the click handlers
         * read back.
         */
        private fun newInstance(
            dialogId: Int,
            bannerRes: Int,
            positiveText: String,
            negativeText: String,
            titleText: String,
            descriptionText: String,
            cancelable: Boolean,
            bannerBackgroundColor: Int
        ): BannerDialog {
            val dialog: BannerDialog = BannerDialog()
            val args = Bundle()
            DialogArguments.setDialogID(args, dialogId)
            DialogArguments.setBannerRes(args, bannerRes)
            DialogArguments.setPositiveText(args, positiveText)
            DialogArguments.setNegativeText(args, negativeText)
            DialogArguments.setTitleText(args, titleText)
            DialogArguments.setDescriptionText(args, descriptionText)
            DialogArguments.setCancelable(args, cancelable)
            DialogArguments.setBannerBackgroundColor(args, bannerBackgroundColor)
            dialog.arguments = args

            return dialog
        }

        /**
         * The host activity is notified only if it implements DialogResultListener, and the dialog
         * is dismissed in every case.
         */
        private fun handlePositiveClick(
            dialog: BannerDialog,
            view: View?
        ) {
            val activity = dialog.activity

            val listener = activity as? DialogResultListener
            if (null != listener) {
                listener.onPositiveClick(DialogArguments.getDialogID(dialog.requireArguments()))
            }

            dialog.dismiss()
        }

        /**
         * Takes the same path as handlePositiveClick but calls onNegativeClick, the callback that
         * onCancel also uses.
         */
        private fun handleNegativeClick(
            dialog: BannerDialog,
            view: View?
        ) {
            val activity = dialog.activity

            val listener = activity as? DialogResultListener
            if (null != listener) {
                listener.onNegativeClick(DialogArguments.getDialogID(dialog.requireArguments()))
            }

            dialog.dismiss()
        }
    }
}
